/*
 * Builds document fragments for a catalog listing. makeCatalogContent renders one catalog as a
 * definition term and descriptions: a caption linked to the catalog's file or folder, a red notice
 * when the realm's access group sets a reader for the location, the description, and metadata
 * shown only when its flag is on. makeCatalogIndexContent resolves each catalog's governing realm
 * through the manager and renders the catalogs with makeCatalogContent. It places them under a
 * level-4 heading with an expander button, inside a division that carries the same id passed to
 * that button.
 */
package jp.ac.ixteria.db.t73;

import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;

/**
 * カタログ目録生成
 *
 */
public class CatalogIndex {

	/**
	 * Apart from the T73OUT early return, the result always holds three children: the term, the
	 * orange description, and the grey metadata block.
	 */
	public static EdbDoc.Container makeCatalogContent(T73File linkto, T73.T73Location loc, T73Catalog cat, T73Realm r, boolean printCategory, boolean printKeyword, boolean printStdDay, boolean printProvider) {
		EdbDoc.Container container = new EdbDoc.Container();
		String title = cat.getTitle();
		// An invalid title falls back to the catalog name.
		if (!TextUtility.textIsValid(title)) {
			title = cat.getName();
		}
		EdbDoc.Content name = new EdbDoc.Text(title);
		EdbDoc.Container cap = new EdbDoc.Container();
		String encLink = linkto.urlEncoded();
		// Folders link with a trailing slash and files link to the encoded path itself; both show
		// a 16pt inline icon before the name.
		if (linkto.isDirectory()) {
			cap.add(
					EdbDoc.createImage(linkto.getFolderIconPath(), HTML.Style.Display_inline, EdbDoc.TextAlign.Bottom, HTML.Style.v_height("16pt"), new HTML.Style("margin", "0px")).linkTo(encLink + "/"),
					HTML.RawText.NBSpace,
					name.linkTo(encLink + "/")
			);
		} else if (linkto.isFile()) {
			cap.add(
					EdbDoc.createImage(linkto.getFileIconPath(), HTML.Style.Display_inline, EdbDoc.TextAlign.Bottom, HTML.Style.v_height("16pt"), new HTML.Style("margin", "0px")).linkTo(encLink),
					HTML.RawText.NBSpace,
					name.linkTo(encLink)
			);
		} else if (loc == T73.T73OUT) {
			// At the outside location, a target that is neither a folder nor a file renders
			// nothing, so the index leaves that catalog out.
			return container;
		} else {
			// At other locations, a target that is neither a folder nor a file still shows its
			// name, without a link.
			cap.add(
					name
			);
		}
		boolean readIsRestricted = false;
		T73AccessGroup ag = r.getAccessGroup(linkto);
		if (ag != null) {
			// T73IN checks the inside reader, and every other location, T73OUT included, checks
			// the outside reader. Any non-null reader counts as a restriction.
			switch (loc) {
			case T73IN:
				if (ag.getInReader() != null) {
					readIsRestricted = true;
				}
				break;
			default:
				if (ag.getOutReader() != null) {
					readIsRestricted = true;
				}
				break;
			}
		}
		if (readIsRestricted) {
			cap.add(
					EdbDoc.createBlock("　　(閲覧制限あり)", HTML.Style.v_color("red"), EdbDoc.TextWeight.Normal, EdbDoc.TextSize.p80)
			);
		}
		container.add(
				cap.enclosedBy(EdbDoc.CT.DefinitionTerm, new HTML.Style("margin-bottom", "0px"))
		);
		container.add(
				new EdbDoc.Text(cat.getDescription()).enclosedBy(EdbDoc.CT.DefinitionDescription, HTML.Style.v_color("#c06000"))
		);
		// The metadata block is added even when no flag adds anything to it.
		EdbDoc.Container dd = EdbDoc.createDefinitionDescription();
		if (printCategory) {
			String s = cat.getCategory();
			if (TextUtility.textIsValid(s)) {
				dd.add(
						new EdbDoc.Text("（カテゴリ: "),
						EdbDoc.createBlock(s, HTML.Style.v_color("#404040")),
						new EdbDoc.Text("）")
				);
			}
		}
		if (printKeyword) {
			Set<String> s_kw = cat.getKeywords();
			if (s_kw != null && !s_kw.isEmpty()) {
				EdbDoc.Container kw = new EdbDoc.Container();
				// Keywords follow the set's iteration order, joined through delimit with a
				// full-width comma.
				for (String k : s_kw) {
					kw.delimit(new EdbDoc.Text("，"))
							.add(EdbDoc.createBlock(k, HTML.Style.v_color("#404040")));
				}
				dd.add(
						new EdbDoc.Text("（キーワード: "),
						kw,
						new EdbDoc.Text("）")
				);
			}
		}
		if (printStdDay) {
			String s = cat.getStdDay();
			if (TextUtility.textIsValid(s)) {
				dd.add(
						new EdbDoc.Text("（基準日: "),
						EdbDoc.createBlock(s, HTML.Style.v_color("#404040")),
						new EdbDoc.Text("）")
				);
			}
		}
		// Unlike the other items, the provider has no validity check and always uses the realm's
		// official name.
		if (printProvider) {
			dd.add(
					new EdbDoc.Text("（供給元: "),
					EdbDoc.createBlock(r.getOfficialName(), HTML.Style.v_color("#404040")),
					new EdbDoc.Text("）")
			);
		}
		container.add(
				dd.add(HTML.Style.v_color("#808080"), EdbDoc.TextSize.p90)
		);
		return container;
	}

	/**
	 * An empty list yields an empty container with no heading. Every catalog is rendered with
	 * category off and keyword, base date and provider on.
	 */
	public static EdbDoc.Container makeCatalogIndexContent(T73Manager mgr, String title, String linkto, String id, T73.T73Location loc, List<T73Catalog> l_catalog) {
		EdbDoc.Container container = new EdbDoc.Container();
		if (l_catalog.size() == 0) {
			return container;
		}
		container.add(
				EdbDoc.createHeading(4)
						.add(
								new EdbDoc.Text("○ "),
								TextUtility.textIsValid(linkto) ? new EdbDoc.Text(title).linkTo(linkto) : new EdbDoc.Text(title),
								new EdbDoc.Text(" "),
								T73Page.createExpanderButton(id, "block", true)
						)
		);
		EdbDoc.Container con = new EdbDoc.Container();
		for (T73Catalog cat : l_catalog) {
			T73File file = cat.getT73File();
			T73Realm r = mgr.getGovernor(file);
			// The realm comes from the original file; at T73OUT that realm maps the file to its
			// outside counterpart, so links and icons refer to the outside path.
			if (loc == T73.T73OUT) {
				file = r.changeLocationTo(T73.T73OUT, file);
			}
			con.add(makeCatalogContent(file, loc, cat, r, false, true, true, true));
		}
		container.add(
				con.enclosedBy(EdbDoc.CT.DefinitionList)
						.enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id(id))
		);
		return container;
	}

}

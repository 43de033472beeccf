/*
 * Builds and holds one person's staffing record for the personnel simulation: identity fields,
 * promotion dates and a doubly linked, date-ordered list of History entries reached through
 * history_first and history_last. The list is filled either from a PersonnelBook, where
 * retrieveFromPersonnelBook sorts raw entries by begin date, drops data cut off by
 * PPSimCommon.IGNORE_BEFORE, merges unchanged neighbours and fills missing end dates, or from a
 * stored dictionary through retrieveFromPPSimBase, which reads back what makeDict wrote. Lookups
 * such as findHistoryScheduledAt return a copy of the entry covering a date, with forced and
 * scheduled changes from PPSimBase applied, and hasBeenEmployedSameConditionForIncentive tests
 * conditions over a span with those copies. A shared PPSimBase supplies value replacements, ignore
 * and exclude lists and schedules, and collects promotion interval statistics.
 */
package jp.ac.ixteria.db.ppsim;

import static jp.ac.ixteria.db.common.TextUtility.textIsValid;
import static jp.ac.ixteria.db.common.TextUtility.textToNonNullString;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.ppsim.PPSimCommon.JobKindPoint;
import jp.ac.ixteria.db.ppsim.PPSimCommon.JobPeriod;
import jp.ac.ixteria.db.ppsim.PPSimCommon.OrganizationInf;
import jp.ac.ixteria.db.ppsim.PPSimCommon.PPSimPeriod;
import jp.ac.ixteria.db.ppsim.PPSimCommon.PersonItem;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;

public class PPSimPerson implements Cloneable {

	//
	// PPSimBase input item paths
	//
	private static final UPath	PPSimBasePath_PID		 = new UPath ( "PID" ) ;
	/**
	 * These paths key the stored person dictionary. makeDict writes with them and
	 * retrieveFromPPSimBase reads with them, so a stored record reads back field for field only
	 * while both sides use the same constants.
	 */
	private static final UPath	PPSimBasePath_PIN		 = new UPath ( "個人番号" ) ;
	private static final UPath	PPSimBasePath_Name		 = new UPath ( "氏名" ) ;
	private static final UPath	PPSimBasePath_NamePr	 = new UPath ( "氏名(読)" ) ;
	private static final UPath	PPSimBasePath_Sex		 = new UPath ( "性別" ) ;
	private static final UPath	PPSimBasePath_AgeRetireDate		= new UPath ( "定年退職日" ) ;
	private static final UPath	PPSimBasePath_YouthVanishDate	= new UPath ( "若手消失日" ) ;
	private static final UPath	PPSimBasePath_PJob1Date		 	= new UPath ( "教授年月日" ) ;
	private static final UPath	PPSimBasePath_PJob2Date		 	= new UPath ( "准教授年月日" ) ;
	private static final UPath	PPSimBasePath_PJob3Date		 	= new UPath ( "講師年月日" ) ;
	private static final UPath	PPSimBasePath_PJob4Date		 	= new UPath ( "助教年月日" ) ;
	private static final UPath	PPSimBasePath_Age		 = new UPath ( "年齢" ) ;
	/**
	 * 在職歴 holds a list of per-entry dictionaries. The History_ paths below are relative to one
	 * such entry, not to the person dictionary.
	 */
	private static final UPath	PPSimBasePath_History				= new UPath ( "在職歴" ) ;
		private static final UPath	PPSimBasePath_History_RetireDate		 = new UPath ( "退職日" ) ;
		private static final UPath	PPSimBasePath_History_ExpirationDate = new UPath ( "任期満了年月日" ) ;
		private static final UPath	PPSimBasePath_History_Begin			 = new UPath ( "開始" ) ;
		private static final UPath	PPSimBasePath_History_End			 = new UPath ( "終了" ) ;
		private static final UPath	PPSimBasePath_History_AppDis		 = new UPath ( "任免区分" ) ;
		private static final UPath	PPSimBasePath_History_Affiliation1	 = new UPath ( "所属1" ) ;
		private static final UPath	PPSimBasePath_History_Affiliation2	 = new UPath ( "所属2" ) ;
		private static final UPath	PPSimBasePath_History_Cluster		 = new UPath ( "系" ) ;

		private static final UPath	PPSimBasePath_History_JobClass		 = new UPath ( "官名" ) ;
		private static final UPath	PPSimBasePath_History_JobKind		 = new UPath ( "職種" ) ;
		private static final UPath	PPSimBasePath_History_JobName		 = new UPath ( "職名" ) ;

		private static final UPath	PPSimBasePath_History_RetireReason	 = new UPath ( "退職等" ) ;
		private static final UPath	PPSimBasePath_History_AfterRetire	 = new UPath ( "退職等後" ) ;

	/**
	 * Replaced from the stored PID in retrieveFromPPSimBase. It is also the key for this person in
	 * PPSimBase's forced-include, forced-exclude and schedule lookups, and it tags every
	 * diagnostic message.
	 */
	UTLFId				utlfid ;			// 対象個人ユーザID

	UReference			ur_pid ;			// PPSimBase - PID
	String				v_pin  ;			// 個人番号
	String				v_name ;			// 氏名
	String				v_namePr;			// 氏名（読）
	String				v_sex  ;			// 性別
	/**
	 * Date fields hold UDate text and are compared elsewhere with String.compareTo, so ordering
	 * holds only while that text sorts in date order. A value that fails textIsValid is treated as
	 * unknown.
	 */
	String				v_ageRetireDate ;	// 定年退職年月日
	String				v_youthVanishDate ;	// 若手消失年月日
	String				v_pJob1Date ;		// 教授年月日
	String				v_pJob2Date ;		// 准教授年月日
	String				v_pJob3Date ;		// 講師年月日
	String				v_pJob4Date ;		// 助教年月日

	/**
	 * 個人の教授等の職への昇任日を個人給源情報履歴の現機関発令年月日のうち指定したものから
	 * 計算
	 * @param ppsim
	 * @param book
	 */
	private void addPromotionStatistics ( PPSimBase ppsim, PersonnelBook book )
	{
		// orgDate comes from the first history, in book order, that carries 現機関発令年月日. Histories
		// before that one are skipped, and every later one is measured against it.
		UDate	orgDate		= null ;
		UDate	bgn1		= null ;
		UDate	bgn2		= null ;
		UDate	bgn3		= null ;
		UDate	bgn4		= null ;
		int		no			= 0 ;
		for ( UDict his : book.getHistories() ) {
			if ( orgDate == null ) {
				orgDate = his.getNodeObject ( UDate.class,
											  new UPath ( "現機関発令年月日" ) );
			}
			if ( orgDate == null ) {
				continue ;
			}
			no ++ ;
			// The start date is taken from 期間/BEGIN. For example, with BEGIN 1995-04-01 and
			// orgDate 2000-04-01, the start lies before orgDate, so 職名/DATE is tried, then
			// 職種/DATE.
			UDate	bgn = his.getNodeObject ( UDate.class,
											  new UPath ( new String[] {"期間",
												  						"BEGIN"} ) ) ;
			if ( bgn == null || bgn.compareTo ( orgDate ) < 0 ) {
				bgn = his.getNodeObject ( UDate.class,
										  new UPath ( new String[] {"職名",
										  							"DATE"} ) ) ;
			}
			if ( bgn == null || bgn.compareTo ( orgDate ) < 0 ) {
				bgn = his.getNodeObject ( UDate.class,
										  new UPath ( new String[] {"職種",
										  					        "DATE"} ) ) ;
			}
			// If no candidate start falls on or after orgDate, the history cannot place a
			// promotion and is skipped.
			if (    bgn == null
				 || bgn.compareTo ( orgDate ) < 0
				 || orgDate.compareTo ( bgn ) > 0 ) {
				continue ;
			}
			UString js = his.getNodeObject ( UString.class,
											 new UPath ( "職名" ) );
			if ( js == null ) {
				continue ;
			}
			String	jobname = js.getText() ;
			// Each level keeps only the first matching history in book order. A job name can match
			// several levels' sets, and then it fills each of them that is still empty.
			if (    bgn4 == null
				 && ( no > 0 || orgDate.compareTo ( bgn ) == 0 )
				 && ppsim.s_promotion_PJob4.contains ( jobname ) ) {
				bgn4 = bgn ;
			}
			if (    bgn3 == null
				 && ( no > 0 || orgDate.compareTo ( bgn ) == 0 )
				 && ppsim.s_promotion_PJob3.contains ( jobname ) ) {
				bgn3 = bgn ;
			}
			if (    bgn2 == null
				 && ( no > 0 || orgDate.compareTo ( bgn ) == 0 )
				 && ppsim.s_promotion_PJob2.contains ( jobname ) ) {
				bgn2 = bgn ;
			}
			if (    bgn1 == null
				 && ( no > 0 || orgDate.compareTo ( bgn ) == 0 )
				 && ppsim.s_promotion_PJob1.contains ( jobname ) ) {
				bgn1 = bgn ;
			}
		}
		// Starts before 2001-01-01 are discarded. For example, a level-4 start of 1998-04-01
		// becomes null here, so v_pJob4Date is not overwritten and no 4→3 interval uses it.
		if ( bgn4 != null && bgn4.compareTo ( "2001-01-01" ) < 0 ) {
			bgn4 = null ;
		}
		if ( bgn3 != null && bgn3.compareTo ( "2001-01-01" ) < 0 ) {
			bgn3 = null ;
		}
		if ( bgn2 != null && bgn2.compareTo ( "2001-01-01" ) < 0 ) {
			bgn2 = null ;
		}
		if ( bgn1 != null && bgn1.compareTo ( "2001-01-01" ) < 0 ) {
			bgn1 = null ;
		}
		// The fields are written only when a date survived, so values set earlier, for example by
		// retrieveFromPPSimBase, stay otherwise.
		if ( bgn1 != null ) v_pJob1Date = bgn1.getText() ;
		if ( bgn2 != null ) v_pJob2Date = bgn2.getText() ;
		if ( bgn3 != null ) v_pJob3Date = bgn3.getText() ;
		if ( bgn4 != null ) v_pJob4Date = bgn4.getText() ;

		if ( bgn4 == null && bgn3 == null && bgn2 == null && bgn1 == null ) {
			return ;
		}
		// An interval is recorded only when both levels are known and the higher one starts
		// strictly later. For example, bgn4 2010-04-01 and bgn3 2015-04-01 add calculateDays(bgn4,
		// bgn3) to promotion43, while equal or reversed dates add nothing.
		if ( bgn4 != null && bgn3 != null && bgn3.compareTo ( bgn4 ) > 0 ) {
			ppsim.promotion43.add ( PPSimCommon.calculateDays ( bgn4, bgn3 ) ) ;
		}
		if ( bgn3 != null && bgn2 != null && bgn2.compareTo ( bgn3 ) > 0 ) {
			ppsim.promotion32.add ( PPSimCommon.calculateDays ( bgn3, bgn2 ) ) ;
		}
		if ( bgn2 != null && bgn1 != null && bgn1.compareTo ( bgn2 ) > 0 ) {
			ppsim.promotion21.add ( PPSimCommon.calculateDays ( bgn2, bgn1 ) ) ;
		}
	}

	/**
	 * 個人給源情報履歴からの在職歴構築
	 * @param book
	 */
	public void retrieveFromPersonnelBook (
			PPSimBase ppsim,
			PersonnelBook book )
	{
		UDict	dict = book.getDict() ;
		ur_pid  = dict.getNodeObject ( UReference.class,
									   PersonnelBook.Path_PID ) ;
		v_pin   = book.getPIN() ;
		v_name  = book.getName() ;
		// When the primary name fails textIsValid, the Japanese name from the book is used
		// instead.
		if ( ! textIsValid ( v_name ) ) {
			v_name = book.getNameJa() ;
		}
		v_namePr = book.getNamePr() ;
		v_sex	= book.getSex() ;
		UDate	uo_birthdate = book.getBirthdate() ;

		// Promotion statistics are gathered from the raw book histories before any filtering
		// below. They are added to ppsim even when the person turns out to have no usable history.
		addPromotionStatistics ( ppsim, book ) ;

		// Entries are keyed and sorted by begin date. Two entries with the same begin date
		// collapse to the later one in book order.
		TreeMap<UDate,History>	m_histories = new TreeMap<UDate,History>() ;
		for ( UDict ud : book.getHistories() ) {
			History	history = new History ( ppsim, this, ud ) ;
			if ( ! textIsValid ( history.v_bgn ) ) {
				System.err.println ( "bgn is null : " + utlfid ) ;
				continue ;
			}
			// An entry starting on or before the cutoff discards everything collected so far. Only
			// the last such entry and the ones after it remain.
			if ( history.v_bgn.compareTo( PPSimCommon.IGNORE_BEFORE ) <= 0 ) {
				m_histories.clear() ;	// これ以前のデータは無視
			}
			m_histories.put ( new UDate ( history.v_bgn ), history ) ;
		}
		for ( History history : m_histories.values() ) {
			if ( ! textIsValid ( history.v_appdis ) ) {
				System.err.println ( "appdis is null : " + utlfid ) ;
			}
		}
		// The history list is rebuilt only if at least one entry is an employee, did not retire or
		// end before the cutoff, and has neither an ignored 官名 nor an ignored 職種.
		boolean	doPickup = false ;
		for ( History history : m_histories.values() ) {
			if ( ! history.isEmployee ( ppsim ) ) {
				continue ;
			}
			if ( textIsValid ( history.v_retire ) ) {
				if ( history.v_retire.compareTo ( PPSimCommon.IGNORE_BEFORE ) < 0 ) {
					continue ;
				}
			}
			if ( textIsValid ( history.v_end ) ) {
				if ( history.v_end.compareTo ( PPSimCommon.IGNORE_BEFORE ) < 0 ) {
					continue ;
				}
			}
			String	jobclass = history.getJobClass() ;
			if ( ppsim.m_cn2ignoreValues.contains ( "官名", jobclass ) ) {
				continue ;
			}
			String	jobkind = history.getJobKind() ;
			if ( ppsim.m_cn2ignoreValues.contains ( "職種", jobkind ) ) {
				continue ;
			}
			doPickup = true ;
			break ;
		}
		// This return comes before clearHistories and the retirement-date calculation. Any list
		// already held stays as it was, and v_ageRetireDate is not set by this call.
		if ( ! doPickup ) {
			return ;
		}
		clearHistories() ;
		// This pass restarts the list whenever an entry retired or ended before the cutoff, or
		// began before it as a non-employee. Only entries after the last such break are kept, and
		// none of the breaking entries themselves.
		for ( History history : m_histories.values() ) {
			if ( textIsValid ( history.v_retire ) ) {
				if ( history.v_retire.compareTo( PPSimCommon.IGNORE_BEFORE ) < 0 ) {
					clearHistories() ;
					continue ;
				}
			}
			// v_bgn is non-empty for every entry in the map, because entries without it were
			// skipped while the map was filled, so this comparison needs no check.
			if ( history.v_bgn.compareTo( PPSimCommon.IGNORE_BEFORE ) < 0 ) {
				if ( ! history.isEmployee ( ppsim ) ) {
					clearHistories() ;
					continue ;
				}
			}
			if ( textIsValid ( history.v_end ) ) {
				if ( history.v_end.compareTo( PPSimCommon.IGNORE_BEFORE ) < 0 ) {
					clearHistories() ;
					continue ;
				}
			}
			// Entries with an ignored 官名 are still added. They only skip the unknown class and
			// kind warnings.
			String	jobclass = history.getJobClass() ;
			if ( ! ppsim.m_cn2ignoreValues.contains ( "官名", jobclass ) ) {
				if ( ! jobclass.equals ( "教員" ) && ! jobclass.equals("特任教員") ) {
					System.err.println ( "JobClass: " + jobclass ) ;
				}
				String	jobkind = history.getJobKind() ;
				if ( ! ppsim.m_cn2knownValues.contains ( "職種", jobkind ) ) {
					System.err.println (
							"opCreatePPSimBase: Unknown Job Kind : "
							+ jobkind + " ["
							+ jobclass + ", "
							+ history.getJobName() + "]" ) ;
				}
			}
			// addHistory resets the entry's links, so entries left over from an earlier list can
			// be appended again.
			addHistory ( history ) ;
		}
		// v_ageRetireDate stays null when the birthdate is missing. The end-filling loop below
		// then falls back to an open end for the last history.
		if ( uo_birthdate != null ) {
			v_ageRetireDate =
				PPSimCommon.getAgeFiscalEndDate (
						uo_birthdate,
						PPSimCommon.RETIRE_AGE ).getText() ;
			v_youthVanishDate =
				PPSimCommon.getAgeFiscalEndDate (
						uo_birthdate,
						PPSimCommon.YouthVanish_AGE ).getText() ;
		} else {
			System.err.println ( "Brithdate is not defined! " + utlfid ) ;
		}
		//
		// 人員等の異動による短期間の前歴を削除
		//
		ArrayList<History>	l_toBeRemoved = new ArrayList<History>() ;
		// The walk goes from last to first. It marks a non-employee entry that is not last, sits
		// before an employee entry, retires on its own begin day, and whose next entry begins the
		// following day. For example, retirement 2020-03-31 to 2020-03-31 followed by employment
		// from 2020-04-01 is removed.
		for ( History history = history_last ;
			  history != null ;
			  history = history.prev ) {
			if ( ! history.isEmployee ( ppsim ) ) {
				if ( ! history.isLast() ) {
					if ( history.next.isEmployee ( ppsim ) ) {
					} else {
						continue ;
					}
				} else {
					continue ;
				}
			} else {
				continue ;
			}
			if ( ! textIsValid ( history.v_retire ) ) {
				continue ;
			}
			String	zeroDays = history.v_bgn ;
			if ( zeroDays.compareTo ( history.v_retire ) != 0 ) {
				continue ;
			}
			String	bgn = PPSimCommon.plusDays ( history.v_retire, 1 ) ;
			if ( bgn.compareTo ( history.next.v_bgn ) == 0 ) {
				;
			} else {
				continue ;
			}
			l_toBeRemoved.add ( history ) ;
		}
		// Marked entries are unlinked only after the walk is done. removeHistory leaves the
		// removed entry's own links unchanged.
		for ( History history : l_toBeRemoved ) {
			removeHistory ( history ) ;
		}
		// The cursor advances only when the next entry differs in a field isChanged compares.
		// Otherwise the next entry is absorbed, and the cursor stays put to compare with its new
		// neighbour.
		for ( History history = history_first ;
				  history != null && history.next != null ;
				  ) {
			if ( history.next.isChanged ( history ) ) {
				history = history.next ;
			} else {
				// The merged entry keeps its own begin and takes the absorbed entry's expiration
				// and end. For example, 2010-04-01..2012-03-31 merged with 2012-04-01..2015-03-31
				// becomes 2010-04-01..2015-03-31. The absorbed entry's retirement fields are
				// dropped.
				history.v_expiration = history.next.v_expiration ;
				history.v_end = history.next.v_end ;
				history.next = history.next.next ;
				if ( history.next == null ) {
					history_last = history ;
				} else {
					history.next.prev = history ;
				}
			}
		}
		/*
		 *  0日退職をスキップ
		 */
		for ( History history = history_last ;
			  history != null ;
			  history = history.prev ) {
			// A non-employee entry that retires on its begin day has its begin moved one day
			// later. This happens only if it is last or the new day is still before the next
			// begin. A last entry moved this way gets the open end 9999-03-31.
			if ( ! history.isEmployee ( ppsim ) ) {
				if ( textIsValid ( history.v_retire ) ) {
					if ( history.v_bgn.compareTo ( history.v_retire ) == 0 ) {
						String	bgn = PPSimCommon.plusDays ( history.v_bgn, 1 ) ;
						if ( history.isLast() || bgn.compareTo ( history.next.v_bgn ) < 0 ) {
							history.v_bgn = bgn ;
							if ( history.isLast() ) {
								history.v_end = new UDate ( 9999, 3, 31 ).getText() ;
							}
						}
					}
				}
			}
		}
		// This walk goes from last to first. An entry with no end takes the day before its
		// successor's start, or the age-retire date for the last entry. It uses the expiration
		// date instead when that falls after the age-retire date, or when the age-retire date is
		// unknown, in which case the last entry otherwise ends on 9999-03-31.
		String	end = textIsValid ( v_ageRetireDate ) ? v_ageRetireDate : new UDate ( 9999, 3, 31 ).getText() ;
		// end carries the day before the previously visited entry's begin. The later entry is
		// visited first, so an entry without its own end closes exactly before its successor.
		l_toBeRemoved = new ArrayList<History>() ;
		for ( History history = history_last ;
				  history != null ;
				  history = history.prev ) {
			if ( ! textIsValid ( history.v_end ) ) {
				if (    textIsValid ( history.v_expiration )
				     && ( ! textIsValid ( v_ageRetireDate ) || v_ageRetireDate.compareTo ( history.v_expiration ) < 0 ) ) {
					history.v_end = history.v_expiration ;
					// If a non-employee entry begins on this expiration day, the end is pulled
					// back one day. For example, expiration 2025-03-31 with the next entry
					// beginning 2025-03-31 gives the end 2025-03-30.
					if ( history.next != null ) {
						if ( ! history.next.isEmployee ( ppsim ) ) {
							if ( history.v_expiration.compareTo ( history.next.v_bgn ) == 0 ) {
								history.v_end = PPSimCommon.plusDays ( history.v_end, -1 ) ;
							}
						}
					}
				} else {
					history.v_end = end ;
				}
			}
			// A one-day non-employee entry between two employee entries is dropped. Its retirement
			// reason and after-retirement value pass to the previous entry when that entry has
			// none.
			if ( history.v_bgn.compareTo ( history.v_end ) == 0 ) {
				if ( ! history.isEmployee ( ppsim ) ) {
					if (    history.prev != null
							     && history.prev.isEmployee ( ppsim )
							     && history.next != null && history.next.isEmployee ( ppsim ) ) {
						l_toBeRemoved.add ( history ) ;
						if ( history.prev != null ) {
							if ( ! textIsValid ( history.prev.v_retireReason ) ) {
								history.prev.v_retireReason = history.v_retireReason ;
							}
						}
						if ( history.prev != null ) {
							if ( ! textIsValid ( history.prev.v_afterRetire ) ) {
								history.prev.v_afterRetire = history.v_afterRetire ;
							}
						}
						// Skipping the end update here leaves end at the value carried for the
						// dropped entry. A previous entry without an end then closes on that day
						// and stays adjacent to the next entry.
						continue ;
					}
				}
			}
			if ( history.isEmployee ( ppsim ) ) {
				if ( history.v_bgn.compareTo ( history.v_end ) >= 0 ) {
					System.err.println ( "Begin>=END : " + utlfid ) ;
				}
			} else {
				if ( history.v_bgn.compareTo ( history.v_end ) > 0 ) {
					System.err.println ( "Begin>END : " + utlfid ) ;
				}
			}
			// plusDays works on the date text, so end is always the day before this entry's begin
			// when the preceding entry is visited next.
			end = PPSimCommon.plusDays ( history.v_bgn, -1 ) ;
		}
		for ( History history : l_toBeRemoved ) {
			removeHistory ( history ) ;
		}
		// This only reports gaps or overlaps where an end is not exactly the day before the next
		// begin. It does not change the list.
		for ( History history = history_first ;
			  history != null ;
			  history = history.next ) {
			if ( history.next != null ) {
				if ( history.v_end.compareTo ( PPSimCommon.plusDays ( history.next.v_bgn, -1 ) ) != 0 ) {
					System.err.println (
							"History is not adjacent: "
							+ history.v_end + " - "
							+ history.next.v_bgn + " : "
							+ utlfid  ) ;
				}
			}
		}
	}

	/**
	 * PPSimBaseからの在職歴構築
	 * @param dict
	 */
	public void retrieveFromPPSimBase (
			PPSimBase ppsim,
			UDict dict )
		throws UTLFException
	{
		// The dictionary must contain a PID reference, because the person's UTLF id is derived
		// from it on the next line.
		ur_pid  = dict.getNodeObject ( UReference.class,
									   PPSimBasePath_PID ) ;
		utlfid	= ur_pid.toUTLFId() ;
		// Text fields default to an empty string and date fields to null. Unlike the book path, no
		// replaceValue mapping and no normalization are applied, because the stored values were
		// already processed when written.
		v_pin   = dict.getText ( PPSimBasePath_PIN, "" ) ;
		v_name  = dict.getText ( PPSimBasePath_Name, "" ) ;
		v_namePr = dict.getText ( PPSimBasePath_NamePr, "" ) ;
		v_sex =   dict.getText ( PPSimBasePath_Sex, "" ) ;
		v_ageRetireDate = getDateStringFromDict ( dict,
				PPSimBasePath_AgeRetireDate, null ) ;
		v_youthVanishDate = getDateStringFromDict ( dict,
				PPSimBasePath_YouthVanishDate, null ) ;
		v_pJob1Date = getDateStringFromDict ( dict,
				PPSimBasePath_PJob1Date, null ) ;
		v_pJob2Date = getDateStringFromDict ( dict,
				PPSimBasePath_PJob2Date, null ) ;
		v_pJob3Date = getDateStringFromDict ( dict,
				PPSimBasePath_PJob3Date, null ) ;
		v_pJob4Date = getDateStringFromDict ( dict,
				PPSimBasePath_PJob4Date, null ) ;

		// The current list is dropped. Entries are appended in stored order, which makeDict writes
		// from first to last.
		history_first	= null ;
		history_last	= null ;
		for ( UDict hdict
					: dict.getObjectList (
								UDict.class,
								PPSimBasePath_History ) ) {
			// A null dictionary leaves all fields unset, so the stored values come only from
			// retrieveFromPPSimBase.
			History	history = new History ( ppsim, this, null ) ;
			history.retrieveFromPPSimBase ( ppsim, hdict ) ;
			addHistory ( history ) ;
		}
	}

	/**
	 * The id is kept until retrieveFromPPSimBase replaces it with the one taken from the stored
	 * PID.
	 */
	public PPSimPerson ( UTLFId id )
	{
		utlfid = id ;
	}

	public UTLFId getID()
	{
		return utlfid ;
	}

	public boolean hasHistories()
	{
		return history_first != null ;
	}

	/**
	 * v_ageRetireDate must already be set. With Y as its fiscal year and R as RETIRE_AGE, the
	 * result for fiscal year F is F - (Y - R), which equals R minus the fiscal years remaining
	 * until Y.
	 */
	int getAgeAtFiscalEnd ( UDate date )
	{
		return ( PPSimCommon.getFiscalYear ( date )
				 - ( PPSimCommon.getFiscalYear ( new UDate ( v_ageRetireDate ) )
						- PPSimCommon.RETIRE_AGE ) ) ;
	}

	UDate getEarliestAppDate (
				PPSimBase ppsim,
				PPSimCommon.JobKindPoint jkp )
	{
		// The four named job points use the stored promotion dates first.
		String	date = "" ;
		switch ( jkp.name ) {
		case "教授":
			date = v_pJob1Date ;
			break ;
		case "准教授":
			date = v_pJob2Date ;
			break ;
		case "講師":
			date = v_pJob3Date ;
			break ;
		case "助教":
			date = v_pJob4Date ;
			break ;
		default:
			date = "" ;
			break ;
		}
		// Without a stored date, the first history in list order whose job name or job kind equals
		// the point's name gives its begin date.
		if ( ! textIsValid ( date ) ) {
			for ( History his = history_first ; his != null ; his = his.next ) {
				if ( textIsValid ( his.v_jobname ) && his.v_jobname.equals ( jkp.name ) ) {
					date = his.v_bgn ;
					break ;
				}
				if ( textIsValid ( his.v_jobkind ) && his.v_jobkind.equals ( jkp.name ) ) {
					date = his.v_bgn ;
					break ;
				}
			}
		}
		// Failing both, the person's scheduled entries are searched in the same way, and the
		// scheduled date is used.
		if ( ! textIsValid ( date ) ) {
			for ( PPSimScheduled sch : ppsim.getScheduledList ( utlfid ) ) {
				if ( textIsValid ( sch.v_jobname ) && sch.v_jobname.equals ( jkp.name ) ) {
					date = sch.v_date ;
					break ;
				}
				if ( textIsValid ( sch.v_jobkind ) && sch.v_jobkind.equals ( jkp.name ) ) {
					date = sch.v_date ;
					break ;
				}
			}
		}
		// null means no source gave a date.
		return textIsValid ( date ) ? new UDate ( date ) : null ;
	}

	/**
	 * One period of a person's service. v_bgn, v_end and periodIncludes come from PPSimPeriod.
	 * prev and next form the person's list, and person leads back to the owner for its id.
	 */
	static class History
		extends PPSimPeriod
		implements OrganizationInf, Cloneable
	{
		History		prev ;
		History		next ;

		String		v_appdis ;
		String		v_retire ;
		String		v_expiration ;
		String		v_affiliation1 ;
		String		v_affiliation2 ;
		String		v_cluster ;
		String		v_jobclass ;
		String		v_jobkind ;
		String		v_jobname ;
		String		v_retireReason ;
		String		v_afterRetire ;

		PPSimPerson	person ;
		JobKindPoint jkp ;			// 人員シミュレーションにおける参照職種区分とポイント

		boolean isFirst()
		{
			return prev == null ;
		}

		boolean isLast()
		{
			return next == null ;
		}

		/**
		 * applyScheduled changes this copy rather than the listed entry. The result is null, with
		 * the exception printed, when clone throws.
		 */
		History duplicate()
		{
			History h = null ;
			try {
				h = (History) clone() ;
			} catch ( CloneNotSupportedException ex ) {
				System.err.println ( ex ) ;
			}
			return h ;
		}

		/**
		 * The getters turn a missing value into a non-null string through textToNonNullString, so
		 * the ignore and known-value lookups and the equals calls in retrieveFromPersonnelBook
		 * receive text.
		 */
		String getJobClass()
		{
			return textToNonNullString ( v_jobclass ) ;
		}

		@Override
		public String getAffiliation1()
		{
			return textToNonNullString ( v_affiliation1 ) ;
		}

		@Override
		public String getCluster()
		{
			return textToNonNullString ( v_cluster ) ;
		}

		String getJobName()
		{
			return textToNonNullString ( v_jobname ) ;
		}

		String getJobKind()
		{
			return textToNonNullString ( v_jobkind ) ;
		}

		/**
		 * Reads the personnel-book history layout, which differs from the PPSimBase layout read by
		 * retrieveFromPPSimBase. Each text value passes through ppsim.replaceValue under a
		 * category key. 所属 is mapped as 所属1, and 係・講座 as 所属2.
		 */
		History ( PPSimBase ppsim, PPSimPerson pi, UDict	dict )
		{
			person	= pi ;
			if ( dict != null ) {
				v_retire =	getDateStringFromDict ( dict,
						 							new UPath ( new String[] { "退職等", "DATE" } ),
						 							null ) ;
				v_expiration = getDateStringFromDict ( dict,
						 							   new UPath ( "任期満了年月日" ),
						 							   null ) ;
				v_bgn	=	getDateStringFromDict ( dict,
													new UPath ( new String[] { "期間", "BEGIN" } ),
													null ) ;
				v_end	=	getDateStringFromDict ( dict,
													new UPath ( new String[] { "期間", "END" } ),
													null ) ;

				v_appdis =  ppsim.replaceValue (
									dict.getText ( new UPath ( "任免区分" ), "" ),
									"任免区分" ) ;
				v_jobclass = ppsim.replaceValue (
									dict.getText ( new UPath ( "官名" ), "" ),
									"官名" ) ;
				v_affiliation1 = ppsim.replaceValue (
									dict.getText ( new UPath ( "所属" ), "" ),
									"所属1" ) ;
				v_affiliation2 = ppsim.replaceValue (
									dict.getText ( new UPath ( "係・講座" ), "" ),
									"所属2" ) ;
				v_cluster = ppsim.replaceValue (
									dict.getText ( new UPath ( "系" ), "" ),
									"系" ) ;
				// 職種 is passed to replaceValue with the key 職種, and 職名 with the key 職名.
				v_jobkind = ppsim.replaceValue (
									dict.getText ( new UPath ( "職種" ), "" ),
									"職種" ) ;
				v_jobname = ppsim.replaceValue (
									dict.getText ( new UPath ( "職名" ), "" ),
									"職名" ) ;
				v_retireReason = ppsim.replaceValue (
									dict.getText ( new UPath ( new String[] {"退職等", "異動種目"} ), "" ),
									"退職等" ) ;
				v_afterRetire = ppsim.replaceValue (
									dict.getText ( new UPath ( new String[] {"退職等後", "就職先等"} ), "" ),
									"退職等後" ) ;
			}
		}

		/**
		 * 在職歴における任免区分に基づき、在職者か否かを判定
		 * @return
		 */
		boolean isEmployee ( PPSimBase ppsim )
		{
			// Any 任免区分 not in PPSimBase's ignore list counts as employment, including values that
			// appear in the exclude list.
			return ! ppsim.m_cn2ignoreValues.contains ( "任免区分", v_appdis ) ;
		}
		/*
		 *  匹敵在職者(pseudo employee)判定
		 */
		boolean isPointEmployee (
						PPSimBase ppsim,
						UDate date,
						boolean checkAppDis )
		{
			// A forced-include period covering the date overrides the organization and job kind.
			// It returns true at once when a job kind then exists, so forced exclusion and the
			// class checks below do not apply.
			PersonItem	pi = ppsim.m_forceIncludeItems.get ( person.utlfid ) ;
			if ( pi != null ) {
				JobPeriod	jp = pi.match ( date ) ;
				if ( jp != null ) {
					if ( textIsValid ( jp.v_affiliation1 ) ) {
						v_affiliation1 = ppsim.replaceValue (
												jp.v_affiliation1,
												"所属1" ) ;
						PPSimOrganization	org =
								ppsim.m_name2organizations.get ( v_affiliation1 ) ;
						// When the new affiliation is a known organization that lacks the current
						// cluster, the cluster is cleared. A cluster given by the same override is
						// still applied afterwards.
						if ( org != null && textIsValid ( v_cluster ) ) {
							if ( ! org.s_child_clusters.contains ( v_cluster ) ) {
								v_cluster = "" ;	// ignore
							}
						}
					}
					if ( textIsValid ( jp.v_affiliation2 ) ) {
						v_affiliation2 = ppsim.replaceValue (
												jp.v_affiliation2,
												"所属2" ) ;
					}
					if ( textIsValid ( jp.v_cluster ) ) {
						v_cluster = ppsim.replaceValue (
												jp.v_cluster,
												"系" ) ;
					}
					if ( textIsValid ( jp.v_jobkind ) ) {
						v_jobkind = ppsim.replaceValue (
												jp.v_jobkind,
												"職種" ) ;
					}
					if ( textIsValid ( v_jobkind ) ) {
						return true ;
					}
				}
			}
			// Every scheduled entry covering the date is applied in list order, so a later one
			// overrides an earlier one. An entry whose 任免区分 is ignored or excluded clears the
			// organization and job fields instead.
			List<PPSimScheduled> list = ppsim.m_pid2scheduled.get ( person.utlfid ) ;
			if ( list != null ) {
				for ( PPSimScheduled sch : list ) {
					if ( sch.periodIncludes ( date ) ) {
						if ( textIsValid ( sch.v_appdis ) ) {
							v_appdis = ppsim.replaceValue (
									sch.v_appdis,
									"任免区分" ) ;
						}
						if (    ppsim.m_cn2ignoreValues.contains ( "任免区分", v_appdis )
							 || ppsim.m_cn2excludeValues.contains ( "任免区分", v_appdis ) ) {
							v_jobkind = "" ;
							v_jobname = "" ;
							v_cluster = "" ;
							v_affiliation2 = "" ;
							v_affiliation1 = "" ;
							continue ;
						}
						if ( textIsValid ( sch.v_affiliation1 ) ) {
							v_affiliation1 = ppsim.replaceValue (
														sch.v_affiliation1,
														"所属1" ) ;
							PPSimOrganization	org =
									ppsim.m_name2organizations.get ( v_affiliation1 ) ;
							if ( org != null && textIsValid ( v_cluster ) ) {
								if ( ! org.s_child_clusters.contains ( v_cluster ) ) {
									v_cluster = "" ;	// ignore
								}
							}
						}
						if ( textIsValid ( sch.v_affiliation2 ) ) {
							v_affiliation2 = ppsim.replaceValue (
													sch.v_affiliation2,
													"所属2" ) ;
						}
						if ( textIsValid ( sch.v_cluster ) ) {
							v_cluster = ppsim.replaceValue (
													sch.v_cluster,
													"系" ) ;
						}
						if ( textIsValid ( sch.v_jobname ) ) {
							v_jobname = ppsim.replaceValue (
													sch.v_jobname,
													"職名" ) ;
						}
						if ( textIsValid ( sch.v_jobkind ) ) {
							v_jobkind = ppsim.replaceValue (
													sch.v_jobkind,
													"職種" ) ;
						}
					}
				}
				// Once a job kind remains after the schedule, the result is true without the
				// class, 任免区分 and forced-exclude checks.
				if ( textIsValid ( v_jobkind ) ) {
					return true ;
				}
			}
			if ( ppsim.m_cn2ignoreValues.contains ( "官名", v_jobclass ) ) {
				return false ;
			}
			if ( ppsim.m_cn2excludeValues.contains ( "官名", v_jobclass ) ) {
				return false ;
			}
			// checkAppDis lets callers skip the 任免区分 test.
			// hasBeenEmployedSameConditionForIncentive passes false because it checks employment
			// itself with isEmployee.
			if ( checkAppDis && ppsim.m_cn2ignoreValues.contains ( "任免区分", v_appdis ) ) {
				return false ;
			}
			if ( checkAppDis && ppsim.m_cn2excludeValues.contains ( "任免区分", v_appdis ) ) {
				return false ;
			}
			// Forced exclusion is consulted only when neither an override nor a schedule already
			// decided the result.
			pi = ppsim.m_forceExcludeItems.get ( person.utlfid ) ;
			if ( pi != null && pi.match ( date ) != null ) {
				return false ;
			}
			if ( textIsValid ( v_jobkind ) ) {
				return true ;
			}
			return false ;
		}
		/**
		 * ディクショナリの生成
		 * @return
		 */
		UDict makeDict()
		{
			// Only fields that pass textIsValid are written, so unknown values are omitted rather
			// than stored empty. jkp, person and the list links are not stored.
			UDict	hdict = new UDict() ;
			if ( textIsValid ( v_retire ) ) {
				UDate	retireDate = new UDate ( v_retire ) ;
				hdict.putNodeObject ( PPSimBasePath_History_RetireDate, retireDate ) ;
			}
			if ( textIsValid ( v_expiration ) ) {
				UDate	expirationDate = new UDate ( v_expiration ) ;
				hdict.putNodeObject ( PPSimBasePath_History_ExpirationDate, expirationDate ) ;
			}
			if ( textIsValid ( v_bgn ) ) {
				UDate	bgnDate = new UDate ( v_bgn ) ;
				hdict.putNodeObject ( PPSimBasePath_History_Begin, bgnDate ) ;
			}
			if ( textIsValid ( v_end ) ) {
				UDate	endDate = new UDate ( v_end ) ;
				hdict.putNodeObject ( PPSimBasePath_History_End, endDate ) ;
			}
			if ( textIsValid ( v_appdis ) ) {
				hdict.putNodeObject ( PPSimBasePath_History_AppDis, new UString ( v_appdis ) ) ;
			}
			if ( textIsValid ( v_affiliation1 ) ) {
				hdict.putNodeObject ( PPSimBasePath_History_Affiliation1, new UString ( v_affiliation1 ) ) ;
			}
			if ( textIsValid ( v_affiliation2 ) ) {
				hdict.putNodeObject ( PPSimBasePath_History_Affiliation2, new UString ( v_affiliation2 ) ) ;
			}
			if ( textIsValid ( v_cluster ) ) {
				hdict.putNodeObject ( PPSimBasePath_History_Cluster, new UString ( v_cluster ) ) ;
			}
			if ( textIsValid ( v_jobclass ) ) {
				hdict.putNodeObject ( PPSimBasePath_History_JobClass, new UString ( v_jobclass ) ) ;
			}
			if ( textIsValid ( v_jobname ) ) {
				hdict.putNodeObject ( PPSimBasePath_History_JobName, new UString ( v_jobname ) ) ;
			}
			if ( textIsValid ( v_jobkind ) ) {
				hdict.putNodeObject ( PPSimBasePath_History_JobKind, new UString ( v_jobkind ) ) ;
			}
			if ( textIsValid ( v_retireReason ) ) {
				hdict.putNodeObject ( PPSimBasePath_History_RetireReason, new UString ( v_retireReason ) ) ;
			}
			if ( textIsValid ( v_afterRetire ) ) {
				hdict.putNodeObject ( PPSimBasePath_History_AfterRetire, new UString ( v_afterRetire ) ) ;
			}
			return hdict ;
		}

		/**
		 * Absent text reads back as an empty string and absent dates as null. No replaceValue
		 * mapping is applied here.
		 */
		void retrieveFromPPSimBase ( PPSimBase ppsim, UDict dict )
		{
			v_retire = getDateStringFromDict ( dict,
					 			PPSimBasePath_History_RetireDate, null ) ;
			v_expiration = getDateStringFromDict ( dict,
						 		PPSimBasePath_History_ExpirationDate, null ) ;
			v_bgn =	getDateStringFromDict ( dict,
					 			PPSimBasePath_History_Begin, null );
			v_end =	getDateStringFromDict ( dict,
						 		PPSimBasePath_History_End, null );
			v_appdis =	dict.getText ( PPSimBasePath_History_AppDis, "" );
			v_affiliation1 = 		dict.getText ( PPSimBasePath_History_Affiliation1, "" );
			v_affiliation2 = 		dict.getText ( PPSimBasePath_History_Affiliation2, "" );
			v_cluster = 		dict.getText ( PPSimBasePath_History_Cluster, "" );
			v_jobclass =	dict.getText ( PPSimBasePath_History_JobClass, "" );
			v_jobname = 	dict.getText ( PPSimBasePath_History_JobName, "" );
			v_jobkind = 	dict.getText ( PPSimBasePath_History_JobKind, "" );
			v_retireReason =	dict.getText ( PPSimBasePath_History_RetireReason, "" );
			v_afterRetire =	dict.getText ( PPSimBasePath_History_AfterRetire, "" );
		}

		History applyScheduled ( PPSimBase ppsim, UDate date )
		{
			History	hist		= duplicate() ;

			// The copy starts without a job point and receives one only when it counts as a point
			// employee after the overrides.
			hist.jkp 		= null ;
			if ( ! hist.isPointEmployee ( ppsim, date, true ) ) {
				return hist ;
			}
			hist.jkp =	ppsim.m_jobKind2points.get ( hist.v_jobkind ) ;
			return hist ;
		}

		/**
		 * Compares the organization, 任免区分 and job fields, not the dates, expiration or retirement
		 * details. Entries equal here are merged by retrieveFromPersonnelBook.
		 */
		boolean isChanged ( History other )
		{
			if ( diffObjects ( v_affiliation1, other.v_affiliation1 ) ) {
				return true ;
			}
			if ( diffObjects ( v_affiliation2, other.v_affiliation2 ) ) {
				return true ;
			}
			if ( diffObjects ( v_appdis, other.v_appdis ) ) {
				return true ;
			}
			if ( diffObjects ( v_cluster, other.v_cluster ) ) {
				return true ;
			}
			if ( diffObjects ( v_jobclass, other.v_jobclass ) ) {
				return true ;
			}
			if ( diffObjects ( v_jobname, other.v_jobname ) ) {
				return true ;
			}
			if ( diffObjects ( v_jobkind, other.v_jobkind ) ) {
				return true ;
			}
			return false ;
		}

		/**
		 * A narrower test, limited to affiliation1, cluster and job name, used to decide whether
		 * incentive conditions continued.
		 */
		boolean conditionIsChanged ( History other )
		{
			if ( diffObjects ( v_affiliation1, other.v_affiliation1 ) ) {
				return true ;
			}
			if ( diffObjects ( v_cluster, other.v_cluster ) ) {
				return true ;
			}
			if ( diffObjects ( v_jobname, other.v_jobname ) ) {
				return true ;
			}
			return false ;
		}
	}

	/**
	 * null and empty text count as different. diffObjects(null, "") is true, while two nulls or
	 * two equal strings are false.
	 */
	static boolean diffObjects ( String s1, String s2 )
	{
		if ( s1 == s2 ) {
			return false ;
		}
		if ( s1 != null && s2 != null && s1.equals ( s2 ) ) {
			return false ;
		}
		return true ;
	}

	private static String getDateStringFromDict ( UDict dict, UPath path, String dv )
	{
		// Returns dv when the dictionary gives no UDate at path.
		UDate	date = dict.getNodeObject ( UDate.class, path ) ;
		return ( date != null ? date.getText() : dv ) ;
	}

	/**
	 * Head and tail of the history list, kept in date order by the construction paths above. Both
	 * are null when the person has no history.
	 */
	private History	history_first ;
	private History	history_last ;

	/**
	 * Only the head and tail are dropped. The old entries keep their links until addHistory resets
	 * them.
	 */
	void clearHistories()
	{
		history_last	= null ;
		history_first	= null ;
	}

	/**
	 * Appends at the tail. The entry's old links are cleared first, so it cannot carry a chain
	 * from a previous list.
	 */
	void addHistory ( History history )
	{
		history.next = null ;
		history.prev = null ;
		if ( history_first == null ) {
			history_first = history ;
		}
		if ( history_last != null ) {
			history_last.next = history ;
		}
		history.prev = history_last ;
		history_last = history ;
	}

	/**
	 * The entry must belong to this list. Its neighbours are joined, and its own prev and next are
	 * left unchanged.
	 */
	void removeHistory ( History history )
	{
		if ( history_first == history ) {
			history_first = history.next ;
		}
		if ( history_last == history ) {
			history_last = history.prev ;
		}
		if ( history.next != null ) {
			history.next.prev = history.prev ;
		}
		if ( history.prev != null ) {
			history.prev.next = history.next ;
		}
	}

	/**
	 * Returns the first entry in list order whose period includes the date, or null when none
	 * covers it.
	 */
	History findHistoryAt ( UDate date )
	{
		History	matchHistory = null ;
		for ( History history = history_first ;
				  history != null ;
				  history = history.next ) {
			if ( history.periodIncludes ( date ) ) {
				matchHistory = history ;
				break ;
			}
		}
		return matchHistory ;
	}

	History findHistoryScheduledAt ( PPSimBase ppsim, UDate date )
	{
		History	matchHistory = null ;
		for ( History history = history_first ;
				  history != null ;
				  history = history.next ) {
			if ( history.periodIncludes ( date ) ) {
				matchHistory = history ;
				break ;
			}
		}
		if ( matchHistory != null ) {
			// The lookup returns a copy with schedules applied. The listed entry itself is never
			// changed by this path.
			matchHistory = matchHistory.applyScheduled ( ppsim, date ) ;
		}
		return matchHistory ;
	}

	/**
	 * 個人情報と在職歴からUDictを生成
	 * @param withPromotionDate
	 * @return
	 */
	public UDict makeDict (
			boolean withPromotionDate )
	{
		UDict	personDict		= new UDict() ;
		// 個人情報を付加
		if ( ur_pid != null ) {
			personDict.putNodeObject ( PPSimBasePath_PID,  ur_pid ) ;
		}
		if ( textIsValid ( v_pin) ) {
			personDict.putNodeObject ( PPSimBasePath_PIN,  new UString ( v_pin ) ) ;
		}
		if ( textIsValid ( v_name ) ) {
			personDict.putNodeObject ( PPSimBasePath_Name, new UString ( v_name ) ) ;
		}
		if ( textIsValid ( v_namePr ) ) {
			personDict.putNodeObject ( PPSimBasePath_NamePr, new UString ( v_namePr ) ) ;
		}
		if ( textIsValid ( v_sex ) ) {
			personDict.putNodeObject ( PPSimBasePath_Sex,  new UString ( v_sex ) ) ;
		}
		if ( textIsValid ( v_ageRetireDate ) ) {
			personDict.putNodeObject ( PPSimBasePath_AgeRetireDate,  new UDate ( v_ageRetireDate ) ) ;
		}
		if ( textIsValid ( v_youthVanishDate ) ) {
			personDict.putNodeObject ( PPSimBasePath_YouthVanishDate,  new UDate ( v_youthVanishDate ) ) ;
		}
		// The promotion dates are written only on request. retrieveFromPPSimBase reads them
		// whenever they are present.
		if ( withPromotionDate ) {
			if ( textIsValid( v_pJob1Date ) ) {
				personDict.putNodeObject ( PPSimBasePath_PJob1Date,  new UDate ( v_pJob1Date ) ) ;
			}
			if ( textIsValid( v_pJob2Date ) ) {
				personDict.putNodeObject ( PPSimBasePath_PJob2Date,  new UDate ( v_pJob2Date ) ) ;
			}
			if ( textIsValid( v_pJob3Date ) ) {
				personDict.putNodeObject ( PPSimBasePath_PJob3Date,  new UDate ( v_pJob3Date ) ) ;
			}
			if ( textIsValid( v_pJob4Date ) ) {
				personDict.putNodeObject ( PPSimBasePath_PJob4Date,  new UDate ( v_pJob4Date ) ) ;
			}
		}
		// 在職歴を付加
		for ( History history = history_first ;
				  history != null ;
				  history = history.next ) {
			// Entries are appended in list order, so reading the dictionary back restores the same
			// order.
			personDict.addObject ( PPSimBasePath_History, history.makeDict() ) ;
		}
		return personDict ;
	}

	boolean hasBeenEmployedSameConditionForIncentive (
					PPSimBase ppsim,
					UDate fromDate,
					UDate date )
	{
		// With no entry at fromDate, the condition cannot have held.
		History	history = findHistoryScheduledAt ( ppsim, fromDate ) ;
		if ( history == null ) {
			return false ;
		}
		// If an entry covers the end date, it must be an employee in the same condition who counts
		// as a point employee. When none covers it, this check passes.
		History endHistory = findHistoryScheduledAt ( ppsim, date ) ;
		if ( endHistory != null ) {
			if ( ! endHistory.isEmployee ( ppsim ) ) {
				return false ;
			}
			if ( history.conditionIsChanged ( endHistory ) ) {
				return false ;
			}
			if ( ! endHistory.isPointEmployee ( ppsim, date, false ) ) {
				return false ;
			}
		}
		// Without schedules, the span extends through following employee entries until a condition
		// change. The end date must not come after the last same-condition end.
		if ( ! ppsim.m_pid2scheduled.containsKey ( utlfid ) ) {
			String	end = history.v_end ;
			for ( History h = history.next ;
					  h != null && h.isEmployee ( ppsim ) ;
					  h = h.next ) {
				if ( history.conditionIsChanged ( h ) ) {
					break ;
				}
				end = h.v_end ;
			}
			return date.compareTo ( end ) <= 0 ;
		} else {
			// With schedules, each date reached from fromDate by plusMonths(1) and strictly before
			// date is checked. A condition change or non-point month returns false, and reaching
			// the end of the span returns true.
			UDate cDate = fromDate.plusMonths(1) ;
			for ( ;
				  cDate.compareTo ( date ) < 0 ;
				  cDate = cDate.plusMonths(1) ) {
				History cHistory = findHistoryScheduledAt ( ppsim, cDate ) ;
				// A month that no history covers ends the check like a non-employee month.
				if ( cHistory == null || ! cHistory.isEmployee ( ppsim ) ) {
					break ;
				}
				if ( history.conditionIsChanged ( cHistory ) ) {
					return false ;
				}
				if ( ! cHistory.isPointEmployee ( ppsim, cDate, false ) ) {
					return false ;
				}
			}
			return true ;
		}
	}

	static PPSimPerson createAnonymousPerson()
	{
		// The new person gets a fresh id from Anonymous and placeholder name and sex. The PIN is
		// "Anon" followed by the value getLocalId returns for that id. No histories are added.
		UTLFId	id          = Anonymous.createId() ;
		PPSimPerson	newPerson	= new PPSimPerson ( id ) ;
		newPerson.v_pin       = "Anon" + Anonymous.ID.idHandler.getLocalId ( id, 1 ) ;
		newPerson.v_name      = "(無名)" ;
		newPerson.v_namePr	  = "むめい" ;
		newPerson.v_sex       = "(不明)" ;
		return newPerson ;
	}

	History createHistory (
					PPSimBase ppsim,
					OrganizationInf org,
					UDate	  date,
					JobKindPoint jkp )
	{
		// The entry begins on date and gets no end date here. It is a general employee of class
		// 教員, with both job kind and job name set to the point's name. The caller must link it
		// into a list, for example with addHistory.
		History	history = new History ( ppsim, this, null ) ;
		history.v_bgn				= date.getText() ;
		history.v_appdis			= "一般在職者" ;
		history.v_retire			= "" ;
		history.v_expiration		= "" ;
		history.v_affiliation1		= org.getAffiliation1() ;
		history.v_affiliation2		= "" ;
		history.v_cluster			= org.getCluster() ;
		history.v_jobclass			= "教員" ;
		history.v_jobkind			= jkp.name ;
		history.v_jobname			= jkp.name ;
		history.v_retireReason		= "" ;
		history.v_afterRetire		= "" ;
		return history ;
	}

}

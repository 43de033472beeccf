/*
 * Handlers for records keyed by a RID. RID is the plain record. Profile and ProfilePublic differ
 * only in their id pattern, where the public one adds Scope=public, and both share ProfileBase.
 * ProfileBase pulls the record's single UData object in its constructor and decodes it as UTF-8
 * JSON into an RM_Profile; its getters then read that parsed profile.
 */
package jp.ac.ixteria.db.logistics.researchmap;

import java.io.IOException;
import java.io.PrintWriter;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.JSONUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Researchmap;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.content.UData;

public class RID
extends Logistics.UTLFHandler
{
  public static final Researchmap.RIDHandler<RID> idHandler =
    new Researchmap.RIDHandler<>(
      "Researchmap/RID",
      "researchmap.jp", 1,
      "RID=$1",
      null,
      RID::new);

  public RID(UTLF u, PrintWriter err)
    { super(u, err); }

  public static class Profile
  extends ProfileBase
  {
    public static final Researchmap.RIDHandler<Profile> idHandler =
      new Researchmap.RIDHandler<>(
        "Researchmap/Profile",
        "researchmap.jp", 1,
        "Type=profile/RID=$1",
        null,
        Profile::new);

    public Profile(UTLF u, PrintWriter err)
      { super(u, err); }
  }

  public static class ProfilePublic
  extends ProfileBase
  {
    public static final Researchmap.RIDHandler<ProfilePublic> idHandler =
      new Researchmap.RIDHandler<>(
        "Researchmap/ProfilePublic",
        "researchmap.jp", 1,
        "Type=profile/RID=$1/Scope=public",
        null,
        ProfilePublic::new);

    public ProfilePublic(UTLF u, PrintWriter err)
      { super(u, err); }
  }

  public static abstract class ProfileBase
  extends Logistics.UTLFHandler
  {
    /**
     * Stays null when the record is null, when it has no data, or when the single object cannot be
     * read. isAvailable reports this case, and the getters then return empty strings.
     */
    RMJson.RM_Profile profile;

    public RMJson.RM_Profile getContent() { return profile; }

    public ProfileBase(UTLF u, PrintWriter log)
    {
      super(u, log);
      if( u == null ) return;
      // When no log writer is supplied, one is opened through IOUtility so the exception report
      // below has a target; an IOException from opening it is ignored.
      if( log == null ){
        try{
          log = IOUtility.openPrintWriter(null);
        }
        catch( IOException e ){}
      }

      UData data = null;
      try{
        data = UTLFFactory.getSingleObject(UData.class, u, null);
      }
      catch( UTLFException ex ){
        log.println(ex);
        log.println("UTLFId=" + u.getID());
      }
      if( data == null ) return;

      // The raw bytes are decoded as UTF-8. JSON parse messages go to standard error, not to log.
      String content =
        new String(data.getData(), IOUtility.CS_UTF8);
      profile =
        new RMJson.RM_Profile(
          content,
          new JSONUtility.JSONContext(new PrintWriter(System.err)));
    }

    public boolean isAvailable()
      { return profile != null; }

    public String getFullName()
    {
      if( profile == null ) return "";
      return profile.getMLName().get();
    }

    public String getPermalink()
    {
      if( profile == null ) return "";
      return profile.getPermalink();
    }

  }

}

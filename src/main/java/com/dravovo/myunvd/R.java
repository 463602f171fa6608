package com.dravovo.myunvd;

/**
 * Every field below holds an Android resource id, not the resource itself. Resolve it through
 * Resources or Context, for example getString or getDrawable, to get the actual value.
 */
public final class R {
  /**
   * This holder only groups the nested id classes and is never instantiated.
   */
  private R() {
  }

  public static final class color {
    /**
     * This id belongs to type byte 0x06. Get the ARGB value through getColor; the int here is not
     * a color.
     */
    public static int bootsplash_background=0x7f060021;

    private color() {
    }
  }


  /**
   * Every drawable id in this class shares type byte 0x08. Entry indices rise in the same order as
   * the names, from 0x015d up to 0x0388.
   */
  public static final class drawable {
    public static int ic_launcher_background=0x7f08015d;

    public static int icon=0x7f0801fb;

    /**
     * Field names follow the asset's source path, flattened to lowercase with underscores. Moving
     * or renaming the file therefore changes the field name, and any Java reference to the old
     * name stops compiling.
     */
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f0802a2;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f0802a3;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f0802a4;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f0802a5;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f0802a6;

    public static int rn_edit_text_material=0x7f0802e1;

    /**
     * The avatar entries run consecutively from 0x02e3 to 0x0380 with no gaps. Code that picks an
     * avatar by id must still use these fields, not arithmetic on the numbers.
     */
    public static int src_assets_avatars_adventurer__adv1__c0aede=0x7f0802e3;

    public static int src_assets_avatars_adventurer__adv2__d1d4f9=0x7f0802e4;

    public static int src_assets_avatars_adventurer__adv3__ffdfbf=0x7f0802e5;

    public static int src_assets_avatars_adventurer__adv4__c1f0c5=0x7f0802e6;

    public static int src_assets_avatars_adventurer__adv5__ffeaa7=0x7f0802e7;

    public static int src_assets_avatars_adventurer__adv6__f9e8a8=0x7f0802e8;

    public static int src_assets_avatars_adventurer__adv7__ffd5dc=0x7f0802e9;

    public static int src_assets_avatars_adventurer__adv8__b6e3f4=0x7f0802ea;

    public static int src_assets_avatars_adventurerneutral__advn1__c1f0c5=0x7f0802eb;

    public static int src_assets_avatars_adventurerneutral__advn2__ffeaa7=0x7f0802ec;

    public static int src_assets_avatars_adventurerneutral__advn3__f9e8a8=0x7f0802ed;

    public static int src_assets_avatars_adventurerneutral__advn4__ffd5dc=0x7f0802ee;

    public static int src_assets_avatars_adventurerneutral__advn5__b6e3f4=0x7f0802ef;

    public static int src_assets_avatars_adventurerneutral__advn6__c0aede=0x7f0802f0;

    public static int src_assets_avatars_avataaars__alice__ffd5dc=0x7f0802f1;

    public static int src_assets_avatars_avataaars__bob__b6e3f4=0x7f0802f2;

    public static int src_assets_avatars_avataaars__charlie__c0aede=0x7f0802f3;

    public static int src_assets_avatars_avataaars__diana__d1d4f9=0x7f0802f4;

    public static int src_assets_avatars_avataaars__emma__ffdfbf=0x7f0802f5;

    public static int src_assets_avatars_avataaars__frank__c1f0c5=0x7f0802f6;

    public static int src_assets_avatars_avataaars__grace__ffeaa7=0x7f0802f7;

    public static int src_assets_avatars_avataaars__henry__f9e8a8=0x7f0802f8;

    public static int src_assets_avatars_avataaars__ivy__ffd5dc=0x7f0802f9;

    public static int src_assets_avatars_avataaars__jack__b6e3f4=0x7f0802fa;

    public static int src_assets_avatars_avataaarsneutral__neutral1__c0aede=0x7f0802fb;

    public static int src_assets_avatars_avataaarsneutral__neutral2__d1d4f9=0x7f0802fc;

    public static int src_assets_avatars_avataaarsneutral__neutral3__ffdfbf=0x7f0802fd;

    public static int src_assets_avatars_avataaarsneutral__neutral4__c1f0c5=0x7f0802fe;

    public static int src_assets_avatars_avataaarsneutral__neutral5__ffeaa7=0x7f0802ff;

    public static int src_assets_avatars_avataaarsneutral__neutral6__f9e8a8=0x7f080300;

    public static int src_assets_avatars_bigsmile__smile1__ffdfbf=0x7f080301;

    public static int src_assets_avatars_bigsmile__smile2__c1f0c5=0x7f080302;

    public static int src_assets_avatars_bigsmile__smile3__ffeaa7=0x7f080303;

    public static int src_assets_avatars_bigsmile__smile4__f9e8a8=0x7f080304;

    public static int src_assets_avatars_bigsmile__smile5__ffd5dc=0x7f080305;

    public static int src_assets_avatars_bigsmile__smile6__b6e3f4=0x7f080306;

    public static int src_assets_avatars_bigsmile__smile7__c0aede=0x7f080307;

    public static int src_assets_avatars_bigsmile__smile8__d1d4f9=0x7f080308;

    public static int src_assets_avatars_bottts__robot1__ffd5dc=0x7f080309;

    public static int src_assets_avatars_bottts__robot2__b6e3f4=0x7f08030a;

    public static int src_assets_avatars_bottts__robot3__c0aede=0x7f08030b;

    public static int src_assets_avatars_bottts__robot4__d1d4f9=0x7f08030c;

    public static int src_assets_avatars_bottts__robot5__ffdfbf=0x7f08030d;

    public static int src_assets_avatars_bottts__robot6__c1f0c5=0x7f08030e;

    public static int src_assets_avatars_bottts__robot7__ffeaa7=0x7f08030f;

    public static int src_assets_avatars_bottts__robot8__f9e8a8=0x7f080310;

    public static int src_assets_avatars_croodles__doodle1__ffeaa7=0x7f080311;

    public static int src_assets_avatars_croodles__doodle2__f9e8a8=0x7f080312;

    public static int src_assets_avatars_croodles__doodle3__ffd5dc=0x7f080313;

    public static int src_assets_avatars_croodles__doodle4__b6e3f4=0x7f080314;

    public static int src_assets_avatars_croodles__doodle5__c0aede=0x7f080315;

    public static int src_assets_avatars_croodles__doodle6__d1d4f9=0x7f080316;

    public static int src_assets_avatars_croodles__doodle7__ffdfbf=0x7f080317;

    public static int src_assets_avatars_croodles__doodle8__c1f0c5=0x7f080318;

    public static int src_assets_avatars_croodlesneutral__doodlen1__d1d4f9=0x7f080319;

    public static int src_assets_avatars_croodlesneutral__doodlen2__ffdfbf=0x7f08031a;

    public static int src_assets_avatars_croodlesneutral__doodlen3__c1f0c5=0x7f08031b;

    public static int src_assets_avatars_croodlesneutral__doodlen4__ffeaa7=0x7f08031c;

    public static int src_assets_avatars_croodlesneutral__doodlen5__f9e8a8=0x7f08031d;

    public static int src_assets_avatars_croodlesneutral__doodlen6__ffd5dc=0x7f08031e;

    public static int src_assets_avatars_funemoji__happy1__d1d4f9=0x7f08031f;

    public static int src_assets_avatars_funemoji__happy2__ffdfbf=0x7f080320;

    public static int src_assets_avatars_funemoji__happy3__c1f0c5=0x7f080321;

    public static int src_assets_avatars_funemoji__happy4__ffeaa7=0x7f080322;

    public static int src_assets_avatars_funemoji__happy5__f9e8a8=0x7f080323;

    public static int src_assets_avatars_funemoji__happy6__ffd5dc=0x7f080324;

    public static int src_assets_avatars_funemoji__happy7__b6e3f4=0x7f080325;

    public static int src_assets_avatars_funemoji__happy8__c0aede=0x7f080326;

    public static int src_assets_avatars_identicon__id1__ffd5dc=0x7f080327;

    public static int src_assets_avatars_identicon__id2__b6e3f4=0x7f080328;

    public static int src_assets_avatars_identicon__id3__c0aede=0x7f080329;

    public static int src_assets_avatars_identicon__id4__d1d4f9=0x7f08032a;

    public static int src_assets_avatars_identicon__id5__ffdfbf=0x7f08032b;

    public static int src_assets_avatars_identicon__id6__c1f0c5=0x7f08032c;

    public static int src_assets_avatars_identicon__id7__ffeaa7=0x7f08032d;

    public static int src_assets_avatars_identicon__id8__f9e8a8=0x7f08032e;

    public static int src_assets_avatars_lorelei__cute1__ffd5dc=0x7f08032f;

    public static int src_assets_avatars_lorelei__cute2__b6e3f4=0x7f080330;

    public static int src_assets_avatars_lorelei__cute3__c0aede=0x7f080331;

    public static int src_assets_avatars_lorelei__cute4__d1d4f9=0x7f080332;

    public static int src_assets_avatars_lorelei__cute5__ffdfbf=0x7f080333;

    public static int src_assets_avatars_lorelei__cute6__c1f0c5=0x7f080334;

    public static int src_assets_avatars_lorelei__cute7__ffeaa7=0x7f080335;

    public static int src_assets_avatars_lorelei__cute8__f9e8a8=0x7f080336;

    public static int src_assets_avatars_loreleineutral__ln1__ffdfbf=0x7f080337;

    public static int src_assets_avatars_loreleineutral__ln2__c1f0c5=0x7f080338;

    public static int src_assets_avatars_loreleineutral__ln3__ffeaa7=0x7f080339;

    public static int src_assets_avatars_loreleineutral__ln4__f9e8a8=0x7f08033a;

    public static int src_assets_avatars_loreleineutral__ln5__ffd5dc=0x7f08033b;

    public static int src_assets_avatars_loreleineutral__ln6__b6e3f4=0x7f08033c;

    public static int src_assets_avatars_micah__micah1__ffd5dc=0x7f08033d;

    public static int src_assets_avatars_micah__micah2__b6e3f4=0x7f08033e;

    public static int src_assets_avatars_micah__micah3__c0aede=0x7f08033f;

    public static int src_assets_avatars_micah__micah4__d1d4f9=0x7f080340;

    public static int src_assets_avatars_micah__micah5__ffdfbf=0x7f080341;

    public static int src_assets_avatars_micah__micah6__c1f0c5=0x7f080342;

    public static int src_assets_avatars_micah__micah7__ffeaa7=0x7f080343;

    public static int src_assets_avatars_micah__micah8__f9e8a8=0x7f080344;

    public static int src_assets_avatars_miniavs__mini1__f9e8a8=0x7f080345;

    public static int src_assets_avatars_miniavs__mini2__ffd5dc=0x7f080346;

    public static int src_assets_avatars_miniavs__mini3__b6e3f4=0x7f080347;

    public static int src_assets_avatars_miniavs__mini4__c0aede=0x7f080348;

    public static int src_assets_avatars_miniavs__mini5__d1d4f9=0x7f080349;

    public static int src_assets_avatars_miniavs__mini6__ffdfbf=0x7f08034a;

    public static int src_assets_avatars_miniavs__mini7__c1f0c5=0x7f08034b;

    public static int src_assets_avatars_miniavs__mini8__ffeaa7=0x7f08034c;

    public static int src_assets_avatars_notionists__note1__b6e3f4=0x7f08034d;

    public static int src_assets_avatars_notionists__note2__c0aede=0x7f08034e;

    public static int src_assets_avatars_notionists__note3__d1d4f9=0x7f08034f;

    public static int src_assets_avatars_notionists__note4__ffdfbf=0x7f080350;

    public static int src_assets_avatars_notionists__note5__c1f0c5=0x7f080351;

    public static int src_assets_avatars_notionists__note6__ffeaa7=0x7f080352;

    public static int src_assets_avatars_notionists__note7__f9e8a8=0x7f080353;

    public static int src_assets_avatars_notionists__note8__ffd5dc=0x7f080354;

    public static int src_assets_avatars_notionistsneutral__noten1__ffeaa7=0x7f080355;

    public static int src_assets_avatars_notionistsneutral__noten2__f9e8a8=0x7f080356;

    public static int src_assets_avatars_notionistsneutral__noten3__ffd5dc=0x7f080357;

    public static int src_assets_avatars_notionistsneutral__noten4__b6e3f4=0x7f080358;

    public static int src_assets_avatars_notionistsneutral__noten5__c0aede=0x7f080359;

    public static int src_assets_avatars_notionistsneutral__noten6__d1d4f9=0x7f08035a;

    public static int src_assets_avatars_openpeeps__peep1__c1f0c5=0x7f08035b;

    public static int src_assets_avatars_openpeeps__peep2__ffeaa7=0x7f08035c;

    public static int src_assets_avatars_openpeeps__peep3__f9e8a8=0x7f08035d;

    public static int src_assets_avatars_openpeeps__peep4__ffd5dc=0x7f08035e;

    public static int src_assets_avatars_openpeeps__peep5__b6e3f4=0x7f08035f;

    public static int src_assets_avatars_openpeeps__peep6__c0aede=0x7f080360;

    public static int src_assets_avatars_openpeeps__peep7__d1d4f9=0x7f080361;

    public static int src_assets_avatars_openpeeps__peep8__ffdfbf=0x7f080362;

    public static int src_assets_avatars_personas__persona1__b6e3f4=0x7f080363;

    public static int src_assets_avatars_personas__persona2__c0aede=0x7f080364;

    public static int src_assets_avatars_personas__persona3__d1d4f9=0x7f080365;

    public static int src_assets_avatars_personas__persona4__ffdfbf=0x7f080366;

    public static int src_assets_avatars_personas__persona5__c1f0c5=0x7f080367;

    public static int src_assets_avatars_personas__persona6__ffeaa7=0x7f080368;

    public static int src_assets_avatars_personas__persona7__f9e8a8=0x7f080369;

    public static int src_assets_avatars_personas__persona8__ffd5dc=0x7f08036a;

    public static int src_assets_avatars_pixelart__pixel1__b6e3f4=0x7f08036b;

    public static int src_assets_avatars_pixelart__pixel2__c0aede=0x7f08036c;

    public static int src_assets_avatars_pixelart__pixel3__d1d4f9=0x7f08036d;

    public static int src_assets_avatars_pixelart__pixel4__ffdfbf=0x7f08036e;

    public static int src_assets_avatars_pixelart__pixel5__c1f0c5=0x7f08036f;

    public static int src_assets_avatars_pixelart__pixel6__ffeaa7=0x7f080370;

    public static int src_assets_avatars_pixelart__pixel7__f9e8a8=0x7f080371;

    public static int src_assets_avatars_pixelart__pixel8__ffd5dc=0x7f080372;

    public static int src_assets_avatars_pixelartneutral__pxn1__d1d4f9=0x7f080373;

    public static int src_assets_avatars_pixelartneutral__pxn2__ffdfbf=0x7f080374;

    public static int src_assets_avatars_pixelartneutral__pxn3__c1f0c5=0x7f080375;

    public static int src_assets_avatars_pixelartneutral__pxn4__ffeaa7=0x7f080376;

    public static int src_assets_avatars_pixelartneutral__pxn5__f9e8a8=0x7f080377;

    public static int src_assets_avatars_pixelartneutral__pxn6__ffd5dc=0x7f080378;

    public static int src_assets_avatars_thumbs__thumb1__c0aede=0x7f080379;

    public static int src_assets_avatars_thumbs__thumb2__d1d4f9=0x7f08037a;

    public static int src_assets_avatars_thumbs__thumb3__ffdfbf=0x7f08037b;

    public static int src_assets_avatars_thumbs__thumb4__c1f0c5=0x7f08037c;

    public static int src_assets_avatars_thumbs__thumb5__ffeaa7=0x7f08037d;

    public static int src_assets_avatars_thumbs__thumb6__f9e8a8=0x7f08037e;

    public static int src_assets_avatars_thumbs__thumb7__ffd5dc=0x7f08037f;

    public static int src_assets_avatars_thumbs__thumb8__b6e3f4=0x7f080380;

    /**
     * The avatar block ends at 0x0380, so this entry comes right after it at 0x0381.
     */
    public static int src_assets_image_icon=0x7f080381;

    public static int src_assets_image_wechatpaymentexample=0x7f080382;

    public static int src_components_mediaconsole_assets_img_back=0x7f080383;

    public static int src_components_mediaconsole_assets_img_bottomvignette=0x7f080384;

    public static int src_components_mediaconsole_assets_img_erroricon=0x7f080385;

    public static int src_components_mediaconsole_assets_img_expand=0x7f080386;

    public static int src_components_mediaconsole_assets_img_shrink=0x7f080387;

    public static int src_components_mediaconsole_assets_img_topvignette=0x7f080388;

    private drawable() {
    }
  }


  /**
   * Integer resources use type byte 0x0b.
   */
  public static final class integer {
    /**
     * This is the id of an integer resource, not a port number. Call getInteger with this id to
     * obtain the port.
     */
    public static int react_native_dev_server_port=0x7f0b004b;

    private integer() {
    }
  }


  /**
   * Mipmap ids use type byte 0x10. They are separate from the drawable ids even where names look
   * alike.
   */
  public static final class mipmap {
    public static int ic_launcher=0x7f100000;

    public static int ic_launcher_foreground=0x7f100001;

    public static int ic_launcher_round=0x7f100002;

    private mipmap() {
    }
  }


  /**
   * Raw resources use type byte 0x12. They are read as untouched bytes, for example through
   * openRawResource.
   */
  public static final class raw {
    public static int keep=0x7f120000;

    /**
     * The name is the flattened path of a font file. Callers open it as a raw stream rather than
     * as a drawable.
     */
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f120001;

    private raw() {
    }
  }


  /**
   * String resources use type byte 0x13.
   */
  public static final class string {
    /**
     * Pass this id to getString to obtain the text; the int itself is not the name.
     */
    public static int app_name=0x7f13001d;

    private string() {
    }
  }


  /**
   * Style ids use type byte 0x14. They are applied through setTheme or the manifest, not read as
   * values.
   */
  public static final class style {
    /**
     * AppTheme and BootTheme are separate styles with distinct entries, 0x000d and 0x0124.
     * Switching from one to the other means passing a different id.
     */
    public static int AppTheme=0x7f14000d;

    public static int BootTheme=0x7f140124;

    private style() {
    }
  }


  /**
   * XML resource ids use type byte 0x16. The entries shown are 0x0000 and 0x0005, so the indices
   * here are not contiguous.
   */
  public static final class xml {
    /**
     * This is the id of an XML file, which is parsed through getXml. It is not a filesystem path.
     */
    public static int file_paths=0x7f160000;

    /**
     * This id names an XML resource by its entry, 0x0005. Code that reads it needs getXml or a
     * manifest reference, not the raw int.
     */
    public static int network_security_config=0x7f160005;

    private xml() {
    }
  }
}

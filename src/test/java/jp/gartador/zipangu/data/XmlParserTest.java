/*
 * Feeds hand-built server XML to the app's parsers and checks the objects they build. The
 * documents cover app settings with top images and QR stamps, coupon lists whose user coupons link
 * to coupon bases, a news list and an empty menu. Each test calls a parser's init methods before
 * Parse, then its sort or pruning step, and asserts only after that sequence. Dates are compared
 * with Date values built by at, and the default locale is fixed to Japan around every test.
 */
package jp.gartador.zipangu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import jp.gartador.zipangu.AppTestRunner;

/** The XMLParser subclasses on server documents, with CommonMethod.create_date for the dates. */
@RunWith(AppTestRunner.class)
public class XmlParserTest {
    /**
     * Holds the default locale found before each test so that it can be put back afterwards,
     * leaving later tests in the same JVM unaffected.
     */
    private Locale saved;

    @Before public void japanese() { saved = Locale.getDefault(); Locale.setDefault(Locale.JAPAN); }
    @After public void restore() { Locale.setDefault(saved); }

    /**
     * Reads the string in the JVM's default time zone; a string of any other shape throws
     * ParseException and fails the test.
     */
    private static Date at(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
    }

    /**
     * Takes name and value pairs and wraps each pair as an element inside one resource element:
     * resource("id", "5") gives <resource><id>5</id></resource>. Values are not escaped, and an
     * odd count of arguments throws on the missing value.
     */
    private static String resource(String... fields) {
        StringBuilder sb = new StringBuilder("<resource>");
        for (int i = 0; i < fields.length; i += 2) sb.append('<').append(fields[i]).append('>').append(fields[i + 1]).append("</").append(fields[i]).append('>');
        return sb.append("</resource>").toString();
    }

    @Test
    public void appDataReadsScalarsTopImagesAndQrStamps() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n  <app_name>Zipangu Shop</app_name>\n  <coupon>1</coupon>\n"
                + "  <users_property_param1_values>Meat,Fish,Vegetables</users_property_param1_values>\n  <qr_stamp_on>1</qr_stamp_on>\n"
                + "  <top_images>\n" + resource("image_id", "101", "content", "Spring sale", "sort_order", "2")
                + resource("image_id", "102", "content", "New menu", "sort_order", "1") + "\n  </top_images>\n  <qr_stamps>\n"
                + resource("id", "5", "title", "Counter QR", "onetime_flag", "0", "expiration_date_from", "2024-01-01",
                        "expiration_date_to", "2030-12-31", "image_id", "201", "created", "2024-01-01 00:00:00")
                + resource("id", "6", "title", "Event QR", "onetime_flag", "1", "expiration_date_to", "2030-06-30", "image_id", "202",
                        "expiration_date_from_date", "15", "expiration_date_to_date", "30")
                + "\n  </qr_stamps>\n</root>";
        AppData app = new AppData();
        app.init_param();
        app.Parse(xml);
        // The sort runs after Parse: image 102 has sort_order 1 and image 101 has 2, so 102 comes
        // first even though it is second in the document.
        app.do_image_sort();

        assertEquals("Zipangu Shop", app.getApp_Name());
        assertTrue(app.getApp_Coupon_Use());
        assertTrue(app.getApp_QRStamp_On());
        // The comma-separated value becomes a list of three strings, kept in document order.
        assertEquals(Arrays.asList("Meat", "Fish", "Vegetables"), app.getApp_Property_Choice1());

        ArrayList<AppData.TopImage> top = app.getTop_Images_Data();
        assertEquals(2, top.size());
        assertEquals(102, top.get(0).getTop_Image_ID());
        assertEquals("New menu", top.get(0).getTop_Content());
        assertEquals(101, top.get(1).getTop_Image_ID());

        ArrayList<AppData.QRCodeData> qr = app.getQRCode_List();
        assertEquals(2, qr.size());
        assertEquals(5, qr.get(0).getQRCode_Id());
        assertEquals("Counter QR", qr.get(0).getQRCode_Title());
        assertFalse(qr.get(0).getOnetime_Flag());
        // A date-only value such as 2030-12-31 is expected to come out as midnight of that day.
        assertEquals(at("2030-12-31 00:00:00"), qr.get(0).getExpiration_Date_To());
        assertEquals(201, qr.get(0).getImage_Id());
        assertEquals(6, qr.get(1).getQRCode_Id());
        assertTrue(qr.get(1).getOnetime_Flag());
        assertEquals(at("2030-06-30 00:00:00"), qr.get(1).getExpiration_Date_To());
        // Stamp 6 has no expiration_date_from and no created, yet it still parses, and its two day
        // fields are kept as the strings given.
        assertEquals("15", qr.get(1).getExpirationdate_From_Date());
        assertEquals("30", qr.get(1).getExpirationdate_To_Date());
    }

    /**
     * Holds three bases. Base 11 is normal and ends in 2030. Base 12 is a stamp base (category
     * expiry) that lasts expiration_term months from the user coupon's creation. Base 13 is normal
     * but ended in January 2024.
     */
    private static final String BASES = "<coupons>"
            + resource("id", "11", "category", "normal", "expiration_date_start", "2024-01-01 00:00:00",
                    "expiration_date_end", "2030-12-31 23:59:59", "title", "10% off", "image_id", "301", "created", "2024-01-01 00:00:00")
            + resource("id", "12", "category", "expiry", "stamp_rank", "regular", "expiration_date_start", "2024-01-01 00:00:00",
                    "expiration_term", "3", "title", "Stamp card complete", "created", "2024-01-02 00:00:00")
            + resource("id", "13", "category", "normal", "expiration_date_start", "2024-01-01 00:00:00",
                    "expiration_date_end", "2024-01-31 23:59:59", "title", "January only", "created", "2024-01-03 00:00:00")
            + "</coupons>";

    /**
     * Builds a user coupon that points at its base through coupons_id; current_time fixes the
     * moment against which expiry is judged, so the results do not move with the clock.
     */
    private static String userCoupon(String id, String base, String created, String used) {
        return resource("id", id, "coupons_id", base, "created", created, "scratched_flag", "0", "used_flag", used,
                "current_time", "2024-06-01 12:00:00");
    }

    private static CouponDataList parseCoupons(String body) throws Exception {
        CouponDataList list = new CouponDataList();
        // The bases are set up before the params, and the body is wrapped in a single root
        // element.
        list.init_base();
        list.init_param();
        list.Parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + body + "</root>");
        return list;
    }

    @Test
    public void userCouponsTakeTheirBaseAndTheTermSetsTheEnd() throws Exception {
        CouponDataList list = parseCoupons(BASES + userCoupon("1001", "11", "2024-05-01 10:00:00", "0")
                + userCoupon("1002", "12", "2024-05-20 18:30:00", "0"));
        list.remove_not_exist_coupon();

        ArrayList<CouponDataList.CouponData> coupons = list.getCoupon_Data_List();
        assertEquals(2, coupons.size());
        CouponDataList.CouponData normal = coupons.get(0);
        assertEquals(1001, normal.getCoupon_Id());
        assertEquals(CouponDataList.COUPON_TYPE.COUPON_NORMAL, normal.getCoupon_Base().getCoupon_Type());
        assertEquals("10% off", normal.getCoupon_Base().getCoupon_Title());
        assertEquals(301, normal.getCoupon_Base().getCoupon_Image_Id());
        assertEquals(at("2030-12-31 23:59:59"), normal.getCoupon_Base().getCoupon_End_Date());

        CouponDataList.CouponData stamp = coupons.get(1);
        assertEquals(CouponDataList.COUPON_TYPE.COUPON_STAMP, stamp.getCoupon_Base().getCoupon_Type());
        assertEquals(at("2024-05-20 18:30:00"), stamp.getCoupon_Start_Date());
        // The term of 3 months runs from the coupon's own creation: 2024-05-20 18:30 plus three
        // months gives 2024-08-20 18:30.
        assertEquals(at("2024-08-20 18:30:00"), stamp.getCoupon_End_Date());
        assertFalse(stamp.getCoupon_Lose());
    }

    @Test
    public void unlinkedUsedAndExpiredCouponsAreDropped() throws Exception {
        // 2001 comes before the bases, so it finds none; 2002 names no base; 2003 is used; 2004's base ended.
        CouponDataList list = parseCoupons(userCoupon("2001", "11", "2024-05-01 10:00:00", "0") + BASES
                + userCoupon("2002", "99", "2024-05-02 10:00:00", "0")
                + userCoupon("2003", "11", "2024-05-03 10:00:00", "1")
                + userCoupon("2004", "13", "2024-01-10 10:00:00", "0")
                + userCoupon("2005", "11", "2024-05-05 10:00:00", "0"));
        ArrayList<CouponDataList.CouponData> all = list.getCoupon_Data_List();
        // Parse keeps all five coupons, even those that cannot be used.
        assertEquals(5, all.size());
        assertNull(all.get(0).getCoupon_Base());
        // Index 3 is coupon 2004, whose base ended on 2024-01-31, before the current_time of
        // 2024-06-01.
        assertTrue(all.get(3).getCoupon_Lose());
        assertFalse(all.get(4).getCoupon_Lose());

        // Pruning removes the coupon without a base, the one naming the unknown base 99, the used
        // one and the lost one, so only 2005 is left.
        list.remove_not_exist_coupon();
        assertEquals(1, list.getCoupon_Data_List().size());
        assertEquals(2005, list.getCoupon_Data_List().get(0).getCoupon_Id());
    }

    @Test
    public void stampBasesKeepTheNewestRegularOneAndBasesOfEqualTimesSort() throws Exception {
        CouponDataList stamps = parseCoupons("<coupons>"
                + resource("id", "21", "category", "expiry", "stamp_rank", "regular", "expiration_date_start", "2024-01-01 00:00:00", "created", "2024-02-01 00:00:00")
                + resource("id", "26", "category", "expiry", "stamp_rank", "regular", "expiration_date_start", "2024-01-01 00:00:00", "created", "2024-03-01 00:00:00")
                + "</coupons>");
        // Of the two regular stamp bases, only the one with the later created time, 26, is kept.
        stamps.remove_duplicate_stamp_coupon();
        assertEquals(1, stamps.getCoupon_Base_List().size());
        assertEquals(26, stamps.getCoupon_Base_List().get(0).getCoupon_ID());

        // coupons made in three batches: many share their creation time
        StringBuilder bases = new StringBuilder("<coupons>");
        for (int i = 0; i < 33; i++) {
            // Month 1 + i % 3 cycles through January, February and March: ids 100, 103, … fall in
            // January, 101, 104, … in February, and 102, 105, … in March, eleven each.
            bases.append(resource("id", String.valueOf(100 + i), "category", "normal", "expiration_date_start", "2024-01-01 00:00:00",
                    "created", "2024-0" + (1 + i % 3) + "-01 00:00:00"));
        }
        CouponDataList normal = parseCoupons(bases.append("</coupons>").toString());
        normal.remove_duplicate_stamp_coupon();
        // None of these normal bases is removed. The newest batch comes first, and within its
        // equal times document order holds.
        assertEquals(33, normal.getCoupon_Base_List().size());
        assertEquals(102, normal.getCoupon_Base_List().get(0).getCoupon_ID()); // the first of the newest batch
    }

    @Test
    public void aDocumentWhoseRootIsAResourceParses() throws Exception {
        ShopNewsDataList news = new ShopNewsDataList();
        news.init_param();
        // The single resource is read as one news entry even though there is no wrapping root or
        // list element.
        news.Parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><resource><id>1</id></resource>");
        assertEquals(1, news.getNewsListData().size());
    }

    @Test
    public void anEmptyMenuListIsSortedAfterInit() throws Exception {
        ShopMenuDataList menu = new ShopMenuDataList();
        menu.init_param();
        menu.Parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root></root>");
        // init_menu and the sort must cope with a list that Parse left empty: no category comes
        // out and nothing throws.
        menu.init_menu();
        menu.do_menu_sort();
        assertTrue(menu.getShopMenuCategoryList().isEmpty());
    }
}

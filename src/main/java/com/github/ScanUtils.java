/*
 * A regex helper, plus a lookup that maps a tracking number to a carrier code string by testing
 * prefixes and regular expressions in a fixed order; the lookup returns "" when nothing matches.
 */
package com.github;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫码辅助工具类
 */
public class ScanUtils {


    /**
     * @param regex 正则表达式
     * @param input 要检测的字符
     * @return 是否匹配
     */
    public static boolean test(String regex, String input){
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        // find looks for a match anywhere in input, so an unanchored regex also matches
        // substrings; the getCompany patterns anchor every alternative with ^ and $ to force a
        // whole-string match. The pattern is compiled again on every call.
        return m.find();
    }
    /**
     * 获取公司编码名称
     *
     * @param no 公司单号
     * @return 公司编码，无法识别时为空字符串
     */
    public static String getCompany(String no){
        // Upper-casing first lets the prefix checks accept lower-case input, so "sf123" returns
        // "SF". A null no throws a NullPointerException here.
        no = no.toUpperCase();
        // Checks run in order and the first match wins. For example, "6606" followed by 9 digits
        // (13 digits in all) matches none of the patterns tested before the "6606" prefix rule
        // (the YUNDA pattern needs 60, not 66, first), so it returns "STO".
        if (no.startsWith("SF")) {
            return "SF";
        }
        if (no.startsWith("JD")) {
            return "JD";
        }
        if (no.startsWith("SN")) {
            return "SNWL";
        }
        if (no.startsWith("YT")) {
            return "YTO";
        }
        if (no.startsWith("TT")) {
            return "TTKDEX";
        }
        // Length decides between numbers with the same prefix. "77" plus 13 digits returns "STO"
        // here, while "77" plus 11 digits misses this test and every pattern before YUNDA, which
        // then returns "YUNDA".
        if (test("^77[0-9]{13}$|^55[0-9]{11}$", no)) {
            return "STO";
        }
        if (test("^(B900|B901|B903|B904)\\d{8}$|^([CDGHZV])[A-Z0-9]\\d{10}$|^(99000|DD800|G800)[0-9]\\d{13}$|^[Dd]{2}[8-9][0-9]{15}$|^([Yy])[0-9]{12}$|^([Gg])8[0-9]{16}$|^([Mm])[0-9]{14}$|^([Yy])([Tt])[0-9a-zA-Z]{13}$", no)) {
            return "YTO";
        }
        if (test("^(55[0-9]{13})$|^(([ABDE])[0-9]{12})$|^(BXA[0-9]{10})$|^(K8[0-9]{11})$|^(C0000[0-9]{8})$|^((50|51)[0-9]{12})$|^58[0-9]{14}$", no)) {
            return "HTKY";
        }
        if (test("^(STO)[0-9]{10}$", no)) {
            return "STO";
        }
        if (test("^(31|35|39|46|42|43|60|68|70|77|80|85|88)[0-9]{11}$", no)) {
            return "YUNDA";
        }
        if (no.startsWith("6606")) {
            return "STO";
        }
        // "JT" plus 13 digits gets this far because no earlier test accepts a leading J.
        if (test("^(JT)[0-9]{13}$", no)) {
            return "JT";
        }
        if (test("^7[578][0-9]{12}$|^((A881|A882)[0-9]{9})$|^7(31|34|81|51|53)[0-9]{11}$|^73211[0-9]{9}$|^7777[0-9]{10}$|^74100[0-9]{9}$|^777600[0-9]{8}$|^77761[0-9]{9}$", no)) {
            return "ZTO";
        }
        if (test("^(53|94)[0-9]{10}$|^(1200|1201|1202|1203|1204|1205|1206|1207|1208)[0-9]{8}$|^54[0-9]{10}$|^665[0-9]{9}$|^63[0-9]{10}$|^731[0-9]{11}$|^751[0-9]{11}$|^73220[0-9]{9}$|^73200[0-9]{9}$|^73210[0-9]{9}$|^771[0-9]{11}$|^91[0-9]{10}$|^73211[0-9]{9}$|^781[0-9]{11}$|^73222[0-9]{9}$|^734[0-9]{11}$|^75210[0-9]{9}$|^73223[0-9]{9}$|^73224[0-9]{9}$|^882[0-9]{9}$|^7777[0-9]{10}$|^753[0-9]{11}$|^73226[0-9]{9}$|^77761[0-9]{9}$|^73227[0-9]{9}$|^73225[0-9]{9}$", no)) {
            return "ZTO";
        }
        if (test("^([GA]|[KQ]|[PH]){2}[0-9]{9}([2-5][0-9]|[1][1-9]|[6][0-5])$|^[99]{2}[0-9]{11}$|^[96]{2}[0-9]{11}$|^[98]{2}[0-9]{11}$", no)) {
            return "EMS";
        }
        return "";
    }
}

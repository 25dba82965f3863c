/*
 * Builds the SMS charge details for one charge point from the bundled text resource /dcn.bin.
 * getSMSPackInfo validates the IDs and fee, then getFeeSMSInfo reads the resource, looks up
 * key:value lines with getFieldValue, decodes the code list with decodeInfo and collects every
 * prefix listed for the requested fee. One prefix is picked at random, and decodeCode3 assembles
 * the destination number, message content, prompt text and reply number. The content either spells
 * out the IDs or packs cpId, gameId and channel into five base-62 characters. The result array is
 * then copied into a new SMSPackInfoVO.
 */
package com.dorrevik.j2me.smspack.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * 短信包处理类，用于获取短信包信息。
 */
public class SMSPackInfoReader {
    private static final String DJ_SMS_DESC3 = "DJSMSDesc3";

    private static final String DJ_SMS_CODE3 = "DJSMSCode3";

    private static final String DJ_SMS_DEST3 = "DJSMSDest3";

    private static final String DJ_SMS_SHORT_CODE3 = "DJSMSShortCode3";

    private static final String DJ_SMS_CHAN3 = "DJSMSChan3";

    private static final String DJ_SMS_FREE3 = "DJSMSFree3";

    /**
     * 62^5 - 1 is the largest value that fits in five base-62 digits, the width getWordsFromNumber
     * pads to.
     */
    private static final int MAX_CODE_INTEGER = 916132831; // 62^5 - 1

    private static final Random rand = new Random();

    /*
     * 通过计费代码获取收费指令。
     * 
     * @return String[0]：目的地址号码，String[1]：短信内容，
     * 
     * String[2]：对应金额，String[3]：短信标题，String[4]：模式，
     * 
     * String[5]:如果模式为二次确认模式，则该值为回复号码，否则为空
     * 
     * @throws java.lang.IllegalArgumentException 当找不出对应的计费信息时抛出该异常
     */
    private static String[] getFeeSMSInfo(String cpId, String gameId,
            String actionId, String eqpId, int feeCode) {
        // Every failure to find a prefix for feeCode ends in IllegalArgumentException: a missing
        // code list, no entry with that money, or an IOException while reading. A money part that
        // is not a number makes parseInt throw NumberFormatException, itself an
        // IllegalArgumentException, which passes through unchanged.
        try {
            String packInfo = readBinRaw(); // 读取资源文件
            String code3 = getFieldValue(packInfo, DJ_SMS_CODE3);

            boolean finded = false;
            Vector prefixVector = null;
            if (code3 != null && code3.length() != 0) {
                String codeStr = decodeInfo(code3); // 解码收费代码
                String prefix = null;
                String money = null;

                // Each piece has the form prefix|money; for example, "A|2;B|4;C|4" with feeCode 4
                // collects prefixes B and C, and one of them is later picked at random.
                String[] codes = split(codeStr, ";"); // 分割为多种代码.
                prefixVector = new Vector(); // 保存相同金额下的代码前缀集合

                // 检查对应计费金额的信息，收集前缀集合
                for (int i = 0, count = codes.length; i < count; i++) {
                    int pos = codes[i].indexOf("|");

                    // Pieces without '|' or with nothing before it, including empty pieces from
                    // split, are skipped.
                    if (pos > 0) {
                        prefix = codes[i].substring(0, pos);
                        money = codes[i].substring(pos + 1);
                        if (feeCode == Integer.parseInt(money)) { // 如果找到指定的金额
                            finded = true; // 置标记
                            prefixVector.addElement(prefix); // 保存前缀，用于产生随机前缀
                        }
                    }
                }
            }

            if (!finded) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }

            if (!finded) {
                return null;
            } else {
                // 产生随机前缀
                String prefix = (String) prefixVector
                        .elementAt(random(prefixVector.size()));
                
                // String money 使用 feeCode，而不直接用从代码种解析的 money。
                return decodeCode3(packInfo, prefix, String.valueOf(feeCode), cpId, gameId, 
                		actionId, eqpId);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }
    
    /**
     * Returns {destination, content, money, prompt, mode, reply number}, and the mode is always
     * "2". Only the first "#MONEY#" in the prompt is replaced, so "cost #MONEY#" with money "4"
     * becomes "cost 4". The prompt is used as stored, while the destination, channel and reply
     * number go through decodeInfo. With DJSMSShortCode3 equal to "1", the content is the prefix
     * plus five base-62 characters; otherwise it is the prefix followed by cpId, gameId, actionId,
     * eqpId and the channel.
     */
    private static String[] decodeCode3(String packInfo, 
    		String prefix, String money, String cpId, 
    		String gameId, String actionId, String eqpId) {
        String dest3 = decodeInfo(getFieldValue(packInfo, DJ_SMS_DEST3));
        String desc3 = getFieldValue(packInfo, DJ_SMS_DESC3);
        StringBuffer buf = new StringBuffer();
        
        String tmp = "#MONEY#";
        int pos = desc3.indexOf(tmp);
        if (pos != -1) {
        	buf.append(desc3.substring(0, pos));
        	buf.append(money);
        	buf.append(desc3.substring(pos + tmp.length()));
        	desc3 = buf.toString();
        }
        
        boolean isShortCode3 = "1".equals(getFieldValue(packInfo, DJ_SMS_SHORT_CODE3));
        String channel = decodeInfo(getFieldValue(packInfo, DJ_SMS_CHAN3));

        String content;
        if (isShortCode3) {
        	content = prefix + getWordsFromNumber(cpId, gameId, channel);
        } else {
        	content = prefix + cpId + gameId
        			+ actionId + eqpId + channel; // 组合渠道，产生收费指令内容。
        }

        String cofm = decodeInfo(getFieldValue(packInfo, DJ_SMS_FREE3));
        return new String[] { dest3, content, money, desc3, "2", cofm };
    }
    
    /**
     * Public entry point. It throws IllegalArgumentException for bad IDs or fee, or when the
     * resource lists no code for the fee.
     */
    public static SMSPackInfoVO getSMSPackInfo(String cpId, String gameId,
            String actionId, String eqpId, int feeCode)
            throws IllegalArgumentException {
        verifyParams(cpId, gameId, actionId, eqpId, feeCode);
        SMSPackInfoVO smsPackInfo = new SMSPackInfoVO();
        
        // Defaults are applied only after validation, which accepts null but rejects empty action
        // or equipment IDs, so a null actionId is sent as "00" and a null eqpId as "000".
        eqpId = (eqpId == null) ? "000" : eqpId;
        actionId = (actionId == null) ? "00" : actionId;
        
        String[] feeNumInfo = getFeeSMSInfo(cpId, gameId, actionId, eqpId, feeCode);
        
        // 赋值 feeNumInfo[0]，收费号码
        smsPackInfo.setFeeSMSNum(feeNumInfo[0]);
        // 赋值 feeNumInfo[1]，收费内容
        smsPackInfo.setFeeSMSContent(feeNumInfo[1]);
        
        // 赋值 feeNumInfo[2]，单条计费金额
        int price = Integer.parseInt(feeNumInfo[2]);
        smsPackInfo.setFeeSMSUnitPrice(price);

        // 赋值 feeNumInfo[3]，获取计费提示语
        smsPackInfo.setFeeSMSTitle(feeNumInfo[3]);
        
        // feeNumInfo[2] is String.valueOf(feeCode), so price equals feeCode and the count comes
        // out as 1; for feeCode 4, that is 4 / 4 = 1.
        smsPackInfo.setFeeSMSCnt(feeCode / price);

        // 赋值 feeNumInfo[5]，获取免费确认号码
        if ("2".equals(feeNumInfo[4])) {
            // decodeCode3 always returns mode "2", so every VO built here needs confirmation. The
            // free message repeats the fee content and is sent to the reply number.
            smsPackInfo.setFreeSMSNum(feeNumInfo[5]);
            smsPackInfo.setFreeSMSContent(smsPackInfo.getFeeSMSContent());
            smsPackInfo.setNeedConfirm(true);
        }
        return smsPackInfo;
    }
    
    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    /*
     * 验证输入参数是否合法。
     */
    private static void verifyParams(String cpId, String gameId,
            String actionId, String eqpId, int feeCode)
            throws IllegalArgumentException {
        // cpId and gameId must be present, three characters long and parseable as integers.
        // actionId and eqpId may be null; otherwise they need two and three such characters.
        if (cpId == null || gameId == null || cpId.length() != 3
                || gameId.length() != 3 || !isNumeric(cpId) || !isNumeric(gameId)) {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
        if (actionId != null
                && (actionId.length() != 2 || !isNumeric(actionId))) {
            throw new IllegalArgumentException("无效动作ID！");
        }
        if (eqpId != null && (eqpId.length() != 3 || !isNumeric(eqpId))) {
            throw new IllegalArgumentException("无效机型ID！");
        }
        // The fee must be even and from 2 to 30: 4 passes, while 0, 5 and 32 are rejected.
        if (feeCode <= 0 || feeCode > 30) {
            throw new IllegalArgumentException("无效计费金额！");
        }
        // 如果是奇数就抛出参数错误的异常
        if (feeCode % 2 != 0) {
            throw new IllegalArgumentException("无效计费金额！");
        }
    }
    
    /*
     * 读取资源文件
     * 
     * @return 字符串，资源文件的内容
     */
    private static String readBinRaw() throws IOException {
        // Reads the whole resource from the root of the application jar. Carriage returns are
        // later turned into spaces, so CRLF lines end in a space that getFieldValue trims away.
        StringBuffer sb = new StringBuffer();
        InputStream is = null;
        try {
            is = new Object().getClass().getResourceAsStream("/dcn.bin");
            byte[] bytes = new byte[512];
            int len = 0;
            while ((len = is.read(bytes)) > 0) {
                sb.append(new String(bytes, 0, len, "UTF-8"));
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
        // 将所有的回车字符替换为空格
        return sb.toString().replace('\r', ' ');
    }
    
    /*
     * 获取key对应的值
     */
    private static String getFieldValue(String src, String key) {
        // Only lines ended by '\n' are examined. Each is trimmed, and the first one starting with
        // key yields the text after its first ':'. A line without ':' is returned whole, because
        // indexOf gives -1. null means that no line matched.
        int pos = src.indexOf("\n");
        int prevPos = 0;
        String line = null;
        while (pos > 0) {
            line = src.substring(prevPos, pos).trim();
            if (line.startsWith(key)) {
                return line.substring(line.indexOf(':') + 1);
            }
            prevPos = pos + 1;
            pos = src.indexOf("\n", prevPos);
        }
        return null;
    }

    /**
     * Splits on every occurrence of token and keeps empty pieces, including leading and trailing
     * ones: "a;;b;" gives "a", "", "b", "", and an empty string gives one empty piece.
     */
    private static String[] split(String s, String token) {
        Vector chips = new Vector();
        int len = token.length();
        int start;
        int from = 0;
        while (s.indexOf(token, from) >= from) {
            start = s.indexOf(token, from);
            if (start == from) {
                chips.addElement("");
            } else {
                chips.addElement(s.substring(from, start));
            }
            from = start + len;
        }
        if (from < s.length()) { // the last
            chips.addElement(s.substring(from));
        } else { // the last is empty string.
            chips.addElement("");
        }

        String[] strs = new String[chips.size()];
        chips.copyInto(strs);
        return strs;
    }

    /**
     * Drops the last character, then shifts each ASCII digit and upper-case letter back by three
     * places within its range and keeps all other bytes. For example, '5' becomes '2', '1' wraps
     * to '8', 'D' becomes 'A' and 'B' wraps to 'Y'. An empty input throws
     * StringIndexOutOfBoundsException.
     */
    private static String decodeInfo(String info) {
        // 去除最后一位
        String nStr = info.substring(0, info.length() - 1);
        byte[] bytes = nStr.getBytes();
        byte[] nbytes = new byte[bytes.length];
        byte b;
        for (int i = 0; i < bytes.length; i++) {
            b = bytes[i];
            if (b >= 0x30 && b <= 0x39) {
                b += (b > 0x32 ? -3 : 7);
            } else if (b >= 0x41 && b <= 0x5A) {
                b += (b > 0x43 ? -3 : 23);
            }
            nbytes[i] = b;
        }
        return new String(nbytes);
    }

    /**
     * 将 cpId，gameId，channelId 拼接成的数字转换为 62 进制的数字字母组合，
     * 不足 5 位时左补 0。
     */
    private static String getWordsFromNumber(String cpId, String gameId, String channelId) {
        // The three IDs are joined as decimal text and parsed, so leading zeros drop: "001", "002"
        // and "3" give 10023. Text too long for an int makes parseInt throw NumberFormatException
        // before the range check.
        int number = Integer.parseInt(cpId + gameId + channelId);
        
        if (number > MAX_CODE_INTEGER) {
            throw new IllegalArgumentException("cpId:"+cpId+"gameId:"+gameId+"channelId:"+channelId+", too large! unsupports!@_@");
        }
        
        byte[] bytes = new byte[200];
        int i = 0;
        int x;
        byte b;

        // Emits base-62 digits least significant first, mapping 0-9 to '0'-'9', 10-35 to 'A'-'Z'
        // and 36-61 to 'a'-'z'. It stops after the digit emitted while number is below 62. For
        // 10023, remainder 41 gives 'f', then 161 leaves 37, giving 'b', then 2 gives '2', so the
        // result is "2bf", padded to "002bf".
        while (true) {
            x = number % 62;
            if (x >= 10 && x < 36) {
                b = (byte) (x - 10 + 65);
            } else if (x >= 36 && x < 62) {
                b = (byte) (x - 36 + 97);
            } else {
                b = (byte) (x - 0 + 48);
            }

            bytes[i++] = b;
            if (number < 62) {
                String retVal = new String(reverseAndTrim(bytes));
                
                int diff = 5 - retVal.length();
                if (diff == 0) {
                    return retVal;
                } else {
                    StringBuffer sb = new StringBuffer();
                    for (int n=0; n<diff; n++) {
                        sb.append('0');
                    }
                    sb.append(retVal);
                    return sb.toString();
                }
            }
            number = (number - x) / 62;
        }
    }

    
    /**
     * Will get a pseudorandom number greater than or equal to 0
     * and less than r.
     * 
     * @param r        The upper bound (exclusive) of the random number.
     */
    public static int random(int r) {
        // Returns a value from 0 to r - 1. r must be positive, because an r of 0 makes % throw
        // ArithmeticException; getFeeSMSInfo only calls it with a non-empty vector.
        int random = rand.nextInt();
        // Nextint maybe less than 0.
        if (random < 0) {
            random *= -1;
        }
        random = random % r;
        // Integer.MIN_VALUE stays negative after negation.
        if (random < 0) {
            random = -random;
        }
        return random;
    }
    
    /**
     * Reverses the whole 200-byte buffer, which moves its unused zero bytes to the front. It then
     * keeps as many trailing bytes as there were positive bytes, leaving the emitted digits most
     * significant first. Every emitted digit is an ASCII code of 48 or more, so each one counts as
     * positive.
     */
    private static byte[] reverseAndTrim(byte[] bytes) {
        byte[] bytes2 = new byte[bytes.length];
        int length = 0;
        for (int i=0; i<bytes.length; i++) {
            byte b = bytes[i];
            if (b > 0) {
                length++;
            }
            bytes2[bytes.length - i - 1] = b;
        }
        
        byte[] bytes3 = new byte[length];
        for (int i=0; i<length; i++) {
            bytes3[i] = bytes2[bytes2.length-length+i];
        }
        return bytes3;
    }
}

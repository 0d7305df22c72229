/*
 * Obscures a string with a Caesar shift that depends on position, and reverses it. caesarEncode
 * wraps the input between a random key digit and random padding as long as the key. It shifts the
 * whole string and appends the key digit unshifted. caesarDecode reads that last digit, shifts
 * back by its negative and strips the wrapping.
 */
package com.priderex.caesar.sdk.util;

import java.util.Random;

public class CaesarUtil {

    /**
     * Shifts letters by an offset that grows with their position and digits by a fixed offset.
     */
    public static String caesar(String str, int key) throws Exception {

        String result = "";

        for (int i = 0; i < str.length(); i++) {

            char c = str.charAt(i);

            // Java's % keeps the dividend's sign, so a negative key shifts by -((|key|+i)%26),
            // which exactly undoes the positive shift at the same index: key 3 moves 'b' at index
            // 1 to 'f', and key -3 moves it back.
            if (c >= 'a' && c <= 'z') {
                // 小写
                if(key>0)
                    c +=(key + i) % 26;
                else
                    c +=(key - i) % 26;

                // One add or subtract of 26 is enough because the shift is always smaller than 26
                // in magnitude.
                if (c < 'a')
                    c += 26;

                if (c > 'z')
                    c -= 26;
            }
            else if(c >= 'A' && c <= 'Z'){
                //大写
                if(key>0)
                    c +=(key + i) % 26;
                else
                    c +=(key - i) % 26;
                if (c < 'A')
                    c += 26;

                if (c > 'Z')
                    c -= 26;
            }
            else if(c >= '0' && c <= '9'){
                //0-9
                if(key>0)
                    c +=(key) % 10;
                else
                    c +=(key) % 10;
                // Digits are shifted by key % 10 whatever their index; with key 3, '8' becomes ';'
                // and the check below turns it back into '1'.
                if (c < '0')
                    c += 10;

                if (c > '9')
                    c -= 10;
            }

            result = result + c;

        }
        return result;
    }

    public static String caesarEncode(String pwd,String appId) throws Exception{
        Random r = new Random();
        // The key is 1 to 9: decoding reads one trailing digit, and a key of 0 would shift the
        // same way when encoding and decoding.
        int flagInt = 1 + r.nextInt(Math.min(appId.length(), 8) + 1);
        String flagStr = StringUtil.generateMixString(flagInt);
        String encodePwd = flagInt + pwd + flagStr;
        return caesar(encodePwd,flagInt) + flagInt;
    }



    public static String caesarDecode(String encodePwd,String appId) throws Exception{
        String pwd = "";
        if(encodePwd == null || "".equals(encodePwd)){
            return pwd;
        }
        String flagStr = encodePwd.substring(encodePwd.length()-1,encodePwd.length());
        if(flagStr == null || "".equals(flagStr)){
            return pwd;
        }
        int flagInt = Integer.valueOf(flagStr);
        String orialPwd = caesar(encodePwd,-flagInt);
        // The shifted-back text is the key digit, the input, key padding characters and the
        // shifted flag digit, so with key 2 "2abx90" is cut to "ab"; input shorter than the key
        // plus two throws.
        pwd = orialPwd.substring(1,orialPwd.length()-1- flagInt);
        return pwd;
    }


    public static boolean verifyCode(String inputStr ,String appId) throws Exception{
        boolean result = false;
        String encodePwd = caesarEncode(inputStr,appId);
        String pwd = caesarDecode(encodePwd,appId);
        if(pwd.equals(inputStr)){
            result = true;
        }
        return result;
    }

    public static void testVerifyCode(String pwd,String appId) throws Exception{
        for(int i = 0 ; i< 5; i++) {
            Random r = new Random();
            String str = StringUtil.generateMixString(r.nextInt(pwd.length() + 1));
            boolean result = verifyCode(str, appId);
            System.out.println("zyt" + result);
        }
    }
}

/*
 * Validates a 15 to 19 character bank card number by recomputing its check digit from all
 * characters but the last and comparing that digit with the last character.
 */
package com.cyvero.pinpai.utils;

/**
 * 检查银行卡
 */
public class CheckBankCard {
    /**
     * 银行卡号检验
     *
     * @param bankCard 银行卡号
     * @return true|false
     */
    public static boolean checkBankCard(String bankCard) {
        boolean flag = false;
        if (bankCard.length() >= 15 && bankCard.length() <= 19) {
            //15到19位卡
        } else {
            return false;
        }

        char bit = getBankCardCheckCode(bankCard.substring(0,
                bankCard.length() - 1));

        // 'N' marks a body that is empty or not all digits, so such a card fails.
        if (bit == 'N') {
            return false;
        }

        flag = bankCard.charAt(bankCard.length() - 1) == bit;
        return flag;
    }

    /**
     * 从不含校验位的银行卡卡号采用 Luhm 校验算法获得校验位
     */
    public static char getBankCardCheckCode(String nonCheckCodeBankCard) {
        if (nonCheckCodeBankCard == null
                || nonCheckCodeBankCard.trim().length() == 0
                || !nonCheckCodeBankCard.matches("\\d+")) {
            //如果传的不是数据返回N
            return 'N';
        }

        char[] chs = nonCheckCodeBankCard.trim().toCharArray();
        int luhmSum = 0;

        // Walks the digits from right to left, doubling every other digit starting with the
        // rightmost one and summing the doubled digit's two decimal digits. For example, the body
        // 7992739871 sums to 67, so the check digit is 10 - 7 = 3.
        for (int i = chs.length - 1, j = 0; i >= 0; i--, j++) {
            int k = chs[i] - '0';
            if (j % 2 == 0) {
                k *= 2;
                k = k / 10 + k % 10;
            }
            luhmSum += k;
        }

        return (luhmSum % 10 == 0) ? '0' : (char) ((10 - luhmSum % 10) + '0');
    }
}

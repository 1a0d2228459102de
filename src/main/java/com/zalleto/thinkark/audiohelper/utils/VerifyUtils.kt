/*
 * Checks user-entered strings against fixed regular expressions, one stateless function per kind
 * of input. Each function compiles its pattern on every call and returns whether the whole string
 * matches.
 */
package com.zalleto.thinkark.audiohelper.utils

import android.text.TextUtils
import java.util.regex.Pattern

object VerifyUtils {
    /**
     * 判断手机号
     */
    fun isMobileNo(mobile: String): Boolean {
        if (TextUtils.isEmpty(mobile)) {
            return false
        }
        // Needs exactly 11 digits with a leading 1, so a 10-digit string fails.
        val regex = "^((1[0-9]))\\d{9}$"
        val p = Pattern.compile(regex)
        val m = p.matcher(mobile)
        return m.matches()
    }

    /**
     * 判断是不是数字的正则
     */
    fun isNumber(number: String): Boolean {
        // matches() tests the entire string, so "12a" fails.
        val m = Pattern.compile("[0-9]{1,}").matcher(number)
        return m.matches()
    }

    /**
     * 判断是不是字母
     */
    fun isLetter(str: String): Boolean {
        val m = Pattern.compile("[a-zA-Z]{1,}").matcher(str)
        return m.matches()
    }

    /**
     * 6位数字验证码校验
     */
    fun isCode(code: String): Boolean {
        val regex = "^\\d{6}$"
        val p = Pattern.compile(regex)
        val m = p.matcher(code)
        return m.matches()
    }

    /**
     * 邮箱验证正则
     */
    fun isEmail(email: String?): Boolean {
        if (email == null || "" == email) {
            return false
        }
        val regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"
        val p = Pattern.compile(regex)
        val m = p.matcher(email)
        return m.matches()
    }

    /**
     * 校验身份证号
     */
    fun isIdCard(str: String): Boolean {
        // Accepts 15 digits, or 17 digits followed by a digit or uppercase X; lowercase x fails.
        val m = Pattern.compile("(^\\d{15}$)|(^\\d{17}([0-9]|X)$)").matcher(str)
        return m.matches()
    }

    /**
     * 输入账号的匹配，包含大小写字母、数字、空格
     */
    fun isAccount(str: String): Boolean {
        // The spaces inside the class are literal, so a string of only spaces passes.
        val m = Pattern.compile("[a-z A-Z 0-9]{1,}").matcher(str)
        return m.matches()
    }
}

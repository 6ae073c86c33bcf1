/*
 * Holds one address-book contact, along with forms of its name and number prepared for search
 * matching. Setting the name fills the pinyin, initial-letter and digit fields in one step.
 * Setting the number fills simpleNumber. Because of this, those public derived fields stop
 * matching when they are assigned directly.
 */
package com.evdenex.btphone.entity;

import android.graphics.Bitmap;

import com.evdenex.btphone.utils.Util;

/**
 * 通讯录联系人信息
 */
public class ContactsInfo {

    /**
     * 通讯录联系人ID
     */
    private Long conId;
    /**
     * 通讯录联系人姓名
     */
    private String conName;
    /**
     * 通讯录联系人电话号码
     */
    private String conPhoneNum;
    /**
     * 联系人头像图片ID
     */
    private String conPhotoId;
    /**
     * 联系人头像图片
     */
    private Bitmap conPhotoImage;

    public String simpleNumber;//简化电话号码

    public String conMatchNum;//姓名的全拼数字
    public String conPinyin;//姓名的全拼
    public String conPinyinHdr;//姓名的拼音首字母
    public String conMatchNumHdr;//姓名首字母的全拼数字

    public Long getConId() {
        return conId;
    }

    public void setConId(Long conId) {
        this.conId = conId;
    }

    public String getConName() {
        return conName;
    }

    public void setConName(String conName) {
        this.conName = conName;
        // Order matters: each digit field is derived from the pinyin string set just before it, so
        // the pinyin fields must be filled first.
        this.conPinyin = Util.getPinYin(this.conName);
        this.conPinyinHdr = Util.getPinYinHeadChar(this.conName);
        this.conMatchNum = Util.getMatchNumFormPinyin(this.conPinyin);
        this.conMatchNumHdr = Util.getMatchNumFormPinyin(this.conPinyinHdr);
    }

    public String getConPhoneNum() {
        // Strips a leading +86, then 0086, and stores the result, so later calls return the
        // shortened number. A null number is returned as null.
        if (conPhoneNum != null && conPhoneNum.indexOf("+86") == 0) {
            conPhoneNum = conPhoneNum.substring(3);
        }
        if (conPhoneNum != null && conPhoneNum.indexOf("0086") == 0) {
            conPhoneNum = conPhoneNum.substring(4);
        }
        return conPhoneNum;
    }

    public void setConPhoneNum(String conPhoneNum) {
        this.conPhoneNum = conPhoneNum;
        if (this.conPhoneNum != null) {
            // Drops dashes and whitespace, so "138-0013 8000" becomes "13800138000". A null number
            // leaves simpleNumber at its previous value. A +86 prefix is kept here, even though
            // getConPhoneNum strips it.
            this.simpleNumber = this.conPhoneNum.replaceAll("\\-|\\s", "");
        }
    }

    public String getConPhotoId() {
        return conPhotoId;
    }

    public void setConPhotoId(String conPhotoId) {
        this.conPhotoId = conPhotoId;
    }

    public Bitmap getConPhotoImage() {
        return conPhotoImage;
    }

    public void setConPhotoImage(Bitmap conPhotoImage) {
        this.conPhotoImage = conPhotoImage;
    }
}

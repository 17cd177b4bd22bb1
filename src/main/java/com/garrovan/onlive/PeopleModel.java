/*
 * Holds one person for PeopleAdapter's list: uid, name, photoUrl, chatId, the msg and blk flags,
 * and blkby. Values are set only by the constructor and read through getters.
 */
package com.garrovan.onlive;

public class PeopleModel {
    private String uid, name, photoUrl, chatId;
    private boolean msg, blk;
    private String blkby;

    public PeopleModel(String uid, String name, String photoUrl, String chatId, boolean msg, boolean blk, String blkby) {
        this.uid = uid;
        this.name = name;
        this.photoUrl = photoUrl;
        this.chatId = chatId;
        this.msg = msg;
        this.blk = blk;
        this.blkby = blkby;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getChatId() {
        return chatId;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public boolean isMsg() {
        return msg;
    }

    public boolean isBlk() {
        return blk;
    }

    public String getBlkby() {
        return blkby;
    }
}

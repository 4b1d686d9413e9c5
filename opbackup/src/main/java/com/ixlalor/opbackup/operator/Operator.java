/*
 * Holds one SIM operator record, filled either from a table row by OperatorDao or from an active
 * subscription by OperatorUtil, which sets only subId and mccMnc.
 */
package com.ixlalor.opbackup.operator;

public class Operator {

    private int id;
    private int subId;
    private String name;
    private String mccMnc;
    /**
     * Milliseconds since the epoch; OperatorDao sets 0 when the stored text does not parse.
     */
    private long createTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMccMnc() {
        return mccMnc;
    }

    public void setMccMnc(String mccMnc) {
        this.mccMnc = mccMnc;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Puts every field on one line for the log output written by OperatorManager.
     */
    @Override
    public String toString() {
        return "Operator{" +
                "id=" + id +
                ", subId=" + subId +
                ", name='" + name + '\'' +
                ", mccmnc='" + mccMnc + '\'' +
                ", createTime=" + createTime +
                '}';
    }
}

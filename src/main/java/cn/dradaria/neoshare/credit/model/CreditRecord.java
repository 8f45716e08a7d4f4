/*
 * Credit history entry with a description, a signed amount and a display time.
 */
package cn.dradaria.neoshare.credit.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CreditRecord {
    /**
     * 记录描述
     */
    private String desc;

    /**
     * 积分记录的时间
     */
    private String time;

    /**
     * 积分数量
     */
    private int num;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTime() {
        return time;
    }

    /**
     * Takes epoch milliseconds and stores only the text formatted with the pattern's year, month,
     * day, hour and minute, in the default time zone. getTime returns that text, not the number.
     */
    public void setTime(long time) {
        this.time = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(time));
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    @Override
    public String toString() {
        return "CreditRecord{" +
                "recordDesc='" + desc + '\'' +
                ", recordTime='" + time + '\'' +
                ", recordNum=" + num +
                '}';
    }
}

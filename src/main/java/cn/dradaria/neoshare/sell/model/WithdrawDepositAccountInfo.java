/*
 * Holds one withdrawal account entry with a type, a nickname and a state. The fields are
 * package-private, and state has no getter or setter, so outside this package it is seen only
 * through toString.
 */
package cn.dradaria.neoshare.sell.model;

public class WithdrawDepositAccountInfo {
    int type;
    String nickName;
    int state;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    @Override
    public String toString() {
        return "WithdrawDepositAccountInfo{" +
                "type=" + type +
                "',nickName=" + nickName  +
                "',state=" + state  +
                '}';
    }
}

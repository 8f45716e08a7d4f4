/*
 * Holds a withdrawal summary: balance, threshold, rate and the list of withdrawal accounts.
 * threshold and rate can be set but have no getters here, so outside this package they are visible
 * only through toString.
 */
package cn.dradaria.neoshare.sell.model;

import java.util.List;

public class WithdrawDepositInfo {
  float balance;
  float threshold;
  float rate;
  List<WithdrawDepositAccountInfo> withdrawDepositAccountInfoList;

  public float getBalance() {
    return balance;
  }

  public void setBalance(float balance) {
    this.balance = balance;
  }

  public void setThreshold(float threshold) {
    this.threshold = threshold;
  }

  public void setRate(float rate) {
    this.rate = rate;
  }

  /**
   * Returns the stored list itself, so any change a caller makes is seen by this object. The list
   * is null until it is set.
   */
  public List<WithdrawDepositAccountInfo> getWithdrawDepositAccountInfoList() {
    return withdrawDepositAccountInfoList;
  }

  public void setWithdrawDepositAccountInfoList(
      List<WithdrawDepositAccountInfo> withdrawDepositAccountInfoList) {
    this.withdrawDepositAccountInfoList = withdrawDepositAccountInfoList;
  }

  @Override public String toString() {
    return "WithdrawDepositInfo{" +
        "balance=" + balance +
        ", threshold=" + threshold +
        ", rate=" + rate +
        ", withdrawDepositAccountInfoList=" + withdrawDepositAccountInfoList +
        '}';
  }
}

/*
 * Holds an income summary in five plain fields: balance, signState, picNumSelling, accumulated
 * income and last month's income. Each field has a getter and a setter, and toString prints all
 * five. No field is checked or derived, so any value that is set comes back unchanged.
 */
package cn.dradaria.neoshare.sell.model;

public class IncomeModel {

  private double balance;
  private int signState;
  private int picNumSelling;
  private double accumulatedIncome;
  private double lastMonthIncome;

  public double getBalance() {
    return balance;
  }

  public void setBalance(double balance) {
    this.balance = balance;
  }

  public int getSignState() {
    return signState;
  }

  public void setSignState(int signState) {
    this.signState = signState;
  }

  public int getPicNumSelling() {
    return picNumSelling;
  }

  public void setPicNumSelling(int picNumSelling) {
    this.picNumSelling = picNumSelling;
  }

  public double getAccumulatedIncome() {
    return accumulatedIncome;
  }

  public void setAccumulatedIncome(double accumulatedIncome) {
    this.accumulatedIncome = accumulatedIncome;
  }

  public double getLastMonthIncome() {
    return lastMonthIncome;
  }

  public void setLastMonthIncome(double lastMonthIncome) {
    this.lastMonthIncome = lastMonthIncome;
  }

  /**
   * Prints every field in declaration order.
   */
  @Override public String toString() {
    return "IncomeModel{" +
        "balance=" + balance +
        ", signState=" + signState +
        ", picNumSelling=" + picNumSelling +
        ", accumulatedIncome=" + accumulatedIncome +
        ", lastMonthIncome=" + lastMonthIncome +
        '}';
  }
}

/*
 * A stand-in for the phone operator's billing service, which this machine lacks. It charges
 * nothing and answers every purchase request unpaid. Only a test may make it answer paid, by
 * calling setPaid itself; no start-up, setting or data file does.
 */
package billing;

public final class Billing
{
  private static boolean paid;

  /**
   * Asks the operator to charge for the named product; true only when the payment went through.
   */
  public static boolean pay(String product)
  {
    return paid;
  }

  /**
   * For tests only: the answer that pay gives from now on.
   */
  public static void setPaid(boolean answer)
  {
    paid = answer;
  }
}

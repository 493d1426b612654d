/**
 * Stand-in for the operator's billing service, which is not rebuilt here. It charges nothing:
 * every purchase answers unpaid.
 */
public class Billing {

   /** Asks to be paid for the named offer; true only once paid. */
   public static boolean buy(String offer) {
      return false;
   }
}

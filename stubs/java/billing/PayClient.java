/*
 * Stand-in for the payment (billing) service that a recharge goes through; billing services are not
 * rebuilt here, and this one always answers unpaid.
 */
package billing;

public final class PayClient {
    private PayClient() {
    }

    /** Asks to pay for the plan of the card; true only when the payment went through. */
    public static boolean pay(String imei, String planName, String price) {
        return false;
    }
}

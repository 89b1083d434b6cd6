/*
 * Operations each dongle driver implements, so callers can initialize, read cards, confirm
 * transactions, choose applications and manage lifecycle the same way for any device.
 */
package wrapper;

/**
 * Required Methods For Transaction Processing
 */

public interface CommonInterface {
    void initializeDongle();
    void getDongleID();
    void readCard(String amount);
    void confirmTransaction(String amount, String pin, String cardNumber);
    void fallback(String type);
    void pause();
    void resume();
    void destroy();
    void emvApplication(int position);
    void pinPrompt(String aid);
    void dongleWakeUp();
    void startDevice();
}

/*
 * Driver for the QPOS dongle type. It implements CommonInterface and extends Activity, but every
 * method has an empty body.
 */
package zenberel;

import android.app.Activity;
import android.content.Context;

import wrapper.CommonInterface;
import wrapper.Wrapper;

public class QPOS extends Activity implements CommonInterface {
    /**
     * Both arguments are discarded, so this object keeps no reference to the caller's context or
     * wrapper.
     */
    public QPOS(Context context, Wrapper wrapper) { }

    @Override
    public void initializeDongle() { }

    @Override
    public void getDongleID() { }

    @Override
    public void readCard(String amount) { }

    @Override
    public void confirmTransaction(String pin, String track2, String amount) { }

    @Override
    public void fallback(String track2) { }

    @Override
    public void pause() { }

    @Override
    public void resume() {}

    @Override
    public void destroy() {}

    @Override
    public void emvApplication(int applicationIndex) {}

    @Override
    public void pinPrompt(String aid) {}

    @Override
    public void dongleWakeUp(){}

    @Override
    public void startDevice() {}
}

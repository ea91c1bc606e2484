package jp.zenvanex.omotenashi.unity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does what a game's Unity scripts do with the plug-in, against the back-end stand-in,
 * and prints every message that reaches Unity. Plain "mvn test" skips it; run it with
 * "mvn -B -ntp test -Dtest=UnityHostExample".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private int printed;

    private void print() {
        List<String> messages = UnityHost.messages();
        for (; printed < messages.size(); printed++) System.out.println("UnitySendMessage " + messages.get(printed));
    }

    @Test
    public void run() throws Exception {
        UnityHost host = new UnityHost();
        try {
            host.start(1001);
            host.base.sendConversion("userId,player-1,level,3");
            UnityHost.await("CallbackOnRequestResult", 1);
            print();
            host.base.sendSession("session-1", "deviceId,device-1");
            UnityHost.await("CallbackOnRequestResult", 2);
            print();
            host.base.unregister("OnUnregistered", false);
            UnityHost.await("OnUnregistered", 1);
            print();
        } finally {
            host.server.stop();
        }
    }
}

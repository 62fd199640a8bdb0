/*
 * Emits a static call to CreativeInfoManager.onVideoCompleted before the inherited
 * BasicInstrumentor body, passing target.sdkId, the first parameter register and a fixed player
 * label. Registers 0 and 1 are overwritten for this.
 */
package belnodor.instrument;

import java.util.Arrays;

import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodBodyBuilder;
import com.safedk.appwrapper.dexInstrumentors.RegisterInfo;

import belnodor.a.k;
import belnodor.w.L;
import belnodor.x.e;
import belnodor.x.f;

public final class VideoCompletedInstrumentor extends BasicInstrumentor
{
    public VideoCompletedInstrumentor(InstrumentationContext context, String eventName, boolean flag) {
        super(context, eventName, false);
    }

    @Override
    public final void instrument(MethodBodyBuilder b, RegisterInfo r, int registers_method) {

        // reports the video completion to CreativeInfoManager.onVideoCompleted(String, Object, String)
        b.addInstruction(L.a(k.CONST_STRING, 0, new f(target.sdkId)));
        // Register 1 holds the label for the third String argument; register 0 already holds the
        // sdk id.
        b.addInstruction(L.a(k.CONST_STRING, 1, new f("exo-player")));
        b.addInstruction(L.a(k.INVOKE_STATIC,
                3, 0, r.getParameterRegister(), 1,
                4,
                5,
                new e("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onVideoCompleted",
                        Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
                        "V")));

        // Called last, so the inherited instructions follow the report rather than precede it.
        super.instrument(b, r, registers_method);
    }
}

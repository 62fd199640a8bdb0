/*
 * Like BrandSafetyInstrumentor, it keeps the inherited body minus its last instruction. It then
 * inserts the onFeedbackPopup(String) report shown in the smali sketch, passing target.sdkId, and
 * appends the invocation of callTarget.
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

public final class FeedbackPopupInstrumentor extends BaseInstrumentor
{
    public FeedbackPopupInstrumentor(InstrumentationContext context, boolean flag) {
        super(context, false);
    }

    @Override
    public final void instrument(MethodBodyBuilder b, RegisterInfo r, int registers_method) {
        super.instrument(b, r, registers_method);

        // Dropping the last instruction lets the report and the invocation be appended after the
        // rest of the inherited body.
        b.removeLastInstruction();

        /*
            const-string v0, "ID"
            invoke-static {v0}, Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;->onFeedbackPopup(Ljava/lang/String;)V
         */
        b.addInstruction(L.a(k.CONST_STRING, 0, new f(target.sdkId)));
        e pollDownTimeNewMethodRef = new e("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onFeedbackPopup",
                Arrays.asList("Ljava/lang/String;"), "V");

        // The smali above lists only v0; the registers 2 to 5 given after it are not part of that
        // call.
        b.addInstruction(L.a(k.INVOKE_STATIC, 1, 0,
                2, 3, 4, 5, pollDownTimeNewMethodRef));

        // Appended after the report, so onFeedbackPopup runs before callTarget.
        appendInvocation(b, callTarget, target.method.o_(), 2);
    }
}

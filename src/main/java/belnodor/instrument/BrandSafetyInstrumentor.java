/*
 * Takes the inherited instrumentation body, drops its last instruction, and appends a static call
 * to a BrandSafetyUtils method whose name is given at construction. The call receives
 * target.sdkId, two of the method's parameter registers and eventName; after it, the invocation of
 * callTarget is appended.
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

public final class BrandSafetyInstrumentor extends BaseInstrumentor
{
    private final String utilMethodName;

    public BrandSafetyInstrumentor(InstrumentationContext context, String eventName, String utilMethodName, boolean flag) {
        super(context, false);
        this.eventName = eventName;
        this.utilMethodName = utilMethodName;
    }

    @Override
    public final void instrument(MethodBodyBuilder b, RegisterInfo r, int registers_method) {
        super.instrument(b, r, registers_method);

        // Discards the last instruction emitted by the inherited body, so the report call and the
        // invocation below follow the rest of it.
        b.removeLastInstruction();

        // Register 0 is loaded with target.sdkId and register 5 with eventName; whatever those
        // registers held before is overwritten.
        b.addInstruction(L.a(k.CONST_STRING, 0, new f(target.sdkId)));
        b.addInstruction(L.a(k.CONST_STRING, 5, new f(eventName)));
        e pollDownTimeNewMethodRef = new e("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
                utilMethodName, Arrays.asList("Ljava/lang/String;", "Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
                "V");

        // The parameter order is (String, String, Object, String), and the registers listed after
        // 4 fill it as sdkId, parameter register + 2, parameter register + 1 and eventName.
        b.addInstruction(L.a(k.INVOKE_STATIC,
                4, 0,
                r.getParameterRegister() + 2, r.getParameterRegister() + 1,
                5,
                5,
                pollDownTimeNewMethodRef));

        // Appended last, after the report call.
        appendInvocation(b, callTarget, target.method.o_(), 2);
    }
}

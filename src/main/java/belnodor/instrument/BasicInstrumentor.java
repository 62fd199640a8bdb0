/*
 * Gives MethodInstrumentor three ways to be built, each picking a different super constructor and
 * then storing eventName; the boolean arguments only decide which constructor is used.
 */
package belnodor.instrument;

import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;

public class BasicInstrumentor extends MethodInstrumentor {
    public BasicInstrumentor(InstrumentationContext context, String eventName) {
        super(context);
        this.eventName = eventName;
    }

    public BasicInstrumentor(InstrumentationContext context, String eventName, boolean flag) {
        super(context, (byte) 0);
        this.eventName = eventName;
    }

    public BasicInstrumentor(InstrumentationContext context, String eventName, boolean flag, boolean option) {
        // Unlike the other two, this one forwards option to the super constructor.
        super(context, false, option);
        this.eventName = eventName;
    }
}

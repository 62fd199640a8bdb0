/*
 * MethodInstrumentor base whose two constructors call the byte-taking super constructor and then
 * read target.method to look the hooked class up in ClassHierarchy. It overrides getRegisterCount
 * so the count is at least one more than the parameter registers of its stored method.
 */
package belnodor.instrument;

import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;

import belnodor.R.ClassHierarchy;
import belnodor.util.SignatureUtils;

public class BaseInstrumentor extends MethodInstrumentor {
    private boolean ready = false;
    private belnodor.o.g method;

    public BaseInstrumentor(InstrumentationContext context,
                             boolean flag) {
        super(context, (byte) 0);

        // Runs after the super constructor, because lookupTargetClass reads the inherited target
        // field.
        lookupTargetClass();
    }

    public BaseInstrumentor(InstrumentationContext context,
                             boolean flag,
                            String eventName) {
        super(context, (byte) 0);
        this.eventName = eventName;

        lookupTargetClass();
    }

    @Override
    protected final int getRegisterCount() {
        // number of registers
        int regCount = super.getRegisterCount();

        // When method is null the floor is 1, so the inherited count is kept unless it is 0.
        int requiredRegCount = (method == null ? 0 : SignatureUtils.getParameterRegisterCount(method)) + 1;
        return Math.max(regCount, requiredRegCount);
    }

    private void lookupTargetClass() {
        // looks up the class of the hooked method; the result is not used
        ClassHierarchy.getInstance().getClassInfo(SignatureUtils.descriptorToClassName(target.method.o_()));
    }
}

/*
 * Builds a full replacement body. It copies the incoming parameters down into low registers, calls
 * the target class's <init> with those arguments plus a trailing StatsEvent parameter, then calls
 * CreativeInfoManager.onVideoStart with the sdk id, the object in register registers_method and a
 * fixed player label. The body ends in return-void, so nothing may be appended after it.
 */
package belnodor.instrument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.MethodBodyBuilder;
import com.safedk.appwrapper.dexInstrumentors.RegisterInfo;

import belnodor.E.a_2;
import belnodor.a.k;
import belnodor.u.o;
import belnodor.w.L;
import belnodor.x.e;
import belnodor.x.f;

public final class VideoStartInstrumentor extends StubInstrumentor
{
    public VideoStartInstrumentor(InstrumentationContext context, boolean flag) {
        super(context, false);
    }

    @Override
    protected final void instrument(MethodBodyBuilder b, RegisterInfo r, int registers_method) {

        List<o> paramToRegistersIndexed = new ArrayList<o>();
        List argTypes = target.method.h();
        // The last local register, which receives the constant 0 before the constructor call.
        int swimmerIdRegNumber = registers_method - 1;

        // adding arguments into the constructor
        b.addInstruction(L.e(k.MOVE_OBJECT_16, 0, registers_method));
        // Destination registers start at 1 because register 0 got the first copy; the source is
        // always registers_method + reg.
        int reg = 1;
        for (int i = 0; i < argTypes.size() ; ) {
            final String argTypeName = argTypes.get(i).toString();
            k moveOp = k.MOVE_OBJECT_16;
            // The move opcode depends on the type name: a_2.a selects MOVE_WIDE_16, a_2.b selects
            // MOVE_16, and anything else stays MOVE_OBJECT_16.
            if (a_2.a(argTypeName))
                moveOp = k.MOVE_WIDE_16;
            else if (a_2.b(argTypeName))
                moveOp = k.MOVE_16;
            b.addInstruction(L.e(moveOp, reg, registers_method + reg));
            // Example: with three arguments where only the second satisfies a_2.a, reg takes the
            // values 1, 2 and 4, the entries are p1, p2 and p4, and the StatsEvent entry below
            // becomes p5.
            paramToRegistersIndexed.add(new o(argTypeName, null, "p" + reg));
            // wide types take two registers
            if (a_2.a(argTypeName)) {
                reg++;
            }
            i++;
            reg++;
        }

        // the StatsEvent instance is the last parameter of the constructor
        paramToRegistersIndexed.add(new o("Lcom/safedk/android/analytics/events/base/StatsEvent;", null, "p" + reg));

        // calling the constructor of 'this'
        b.addInstruction(L.a(k.CONST_4, swimmerIdRegNumber, 0));
        // The constructor reference is built from target.method.a(), the name <init>, the
        // collected parameter list and return type V, and the range call gets 0 and
        // registers_method.
        b.addInstruction(L.b(k.INVOKE_DIRECT_RANGE,
                        0,
                        registers_method,
                        new e(target.method.a(), "<init>", paramToRegistersIndexed, "V")
                        ));

        // Registers 0 and 1 are reused once the constructor call is emitted, so they now hold the
        // sdk id and the player label.
        b.addInstruction(L.a(k.CONST_STRING, 0, new f(target.sdkId)));
        b.addInstruction(L.a(k.CONST_STRING, 1, new f("exo-player")));
        // The Object argument comes from register registers_method, the same one copied into
        // register 0 before the constructor call.
        b.addInstruction(L.a(k.INVOKE_STATIC,
                3, 0, registers_method, 1,
                4,
                5,
                new e("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onVideoStart",
                        Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
                        "V")));

        // Ends the generated body here, so nothing from an inherited instrument is added after it.
        b.addInstruction(L.a(k.RETURN_VOID));
    }
}

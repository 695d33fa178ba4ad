/*
 * Checks three pieces of the instrumentation core. An Instrumentor built by
 * InstrumentorConfigurator around AGP's class resolver wraps a click handler in enter and exit
 * callbacks. The start-and-exit helper adds exit calls to a method that only returns. The enum
 * push helper reads a constant that has its own body from its declaring enum. Results are compared
 * as lists of method calls read back through AgpDriver.
 */
package com.dynatrace.android.instrumentation;

import static com.dynatrace.tools.android.AgpDriver.bytes;
import static com.dynatrace.tools.android.AgpDriver.calls;
import static com.dynatrace.tools.android.AgpDriver.classContext;
import static com.dynatrace.tools.android.AgpDriver.configuration;
import static com.dynatrace.tools.android.AgpDriver.read;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;
import com.dynatrace.tools.android.InstrumentorConfigurator;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.instrumentation.ClassContextClassResolver;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

class InstrumentorTest {

    private static final String CALLBACK = "com/dynatrace/android/callback/Callback";

    /**
     * WITH_BODY has an empty body, so it gets its own anonymous subclass, and its runtime class
     * differs from Mode.
     */
    private enum Mode { PLAIN, WITH_BODY { } }

    @Test
    void classBytesAreInstrumentedWithAgpsClassResolver() throws Exception {
        var config = configuration(c -> {});
        Instrumentor instrumentor = new InstrumentorConfigurator(config, InstrumentationFlavor.PLAIN, false)
                .generateVariantSpecificInstrumentor(new ClassContextClassResolver(classContext("sample.ClickListener")),
                        VariantConfigurationUtil.generateExclusionManager(config));
        // The expected list holds the enter callback, the handler's own setTag call and two exit
        // callbacks, so the exit callback appears more than once in the instrumented onClick.
        assertEquals(List.of(CALLBACK + ".onClick_enter", "android/view/View.setTag", CALLBACK + ".onClick_exit", CALLBACK + ".onClick_exit"),
                calls(read(instrumentor.instrument("sample.ClickListener", bytes("sample.ClickListener"))), "onClick"));
    }

    @Test
    void exitWithExpandedFramesOnAVoidMethod() {
        MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, "run", "()V", null, null);
        method.instructions.add(new InsnNode(Opcodes.RETURN));
        method.maxLocals = 1;
        method.localVariables = new ArrayList<>();
        TransformerUtils.insertAtMethodStartAndExit(method, code -> code.add(new InsnNode(Opcodes.NOP)),
                code -> code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CALLBACK, "exit", "()V", false)), true);
        ClassNode node = new ClassNode();
        node.methods.add(method);
        // The method has only one RETURN, yet two exit calls are expected when the helper's last
        // argument is true.
        assertEquals(List.of(CALLBACK + ".exit", CALLBACK + ".exit"), calls(node, "run"));
    }

    @Test
    void enumConstantWithABodyIsReadFromItsEnumClass() {
        InsnList code = new InsnList();
        Utils.pushEnumToStack(code, Mode.WITH_BODY);
        FieldInsnNode field = (FieldInsnNode) code.getFirst();
        // Owner and descriptor must name Mode rather than the anonymous subclass of WITH_BODY,
        // because the constant is a static field of Mode.
        assertEquals(Type.getInternalName(Mode.class), field.owner);
        assertEquals(Type.getDescriptor(Mode.class), field.desc);
    }
}

/*
 * Hooks into androidx Fragment so the instrumentation API learns when a fragment's view is created
 * and supplies the fragment's animations. generateTransformer registers one method-sensor group,
 * matched by exact class name, with three sensors. onViewCreated gets a static call inserted at
 * its start, while onCreateAnimation and onCreateAnimator have their whole bodies replaced by
 * ReplaceInsnListTransformation. That transformation uses a shared ParameterInstructionProvider
 * that pushes the fragment, the three animation arguments and the fragment's Context, so each
 * method returns whatever InstrumentorApi produces instead of running its original code.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionReplayFragmentTransformerFactory implements TransformerFactory {

    private static final Logger logger = LoggerFactory.getLogger("SessionReplayFragmentTransformerFactory");

    /**
     * Dotted name, compared directly with class names in the group predicate and converted to
     * slash form for the getContext call.
     */
    private static final String ANDROID_FRAGMENT = "androidx.fragment.app.Fragment";

    /**
     * Replaces the whole method body with a call to the instrumented method and returns its result.
     */
    private static class ReplaceInsnListTransformation implements MethodTransformation {

        /**
         * Static method whose return value becomes the return value of the rewritten method.
         */
        private final MethodInstruction instrumentedMethod;

        /**
         * Pushes the arguments for instrumentedMethod, and must leave exactly the values its
         * descriptor expects, in order.
         */
        private final ParameterInstructionProvider paramInstructionProvider;

        public ReplaceInsnListTransformation(
                final MethodInstruction instrumentedMethod,
                final ParameterInstructionProvider paramInstructionProvider) {
            this.instrumentedMethod = instrumentedMethod;
            this.paramInstructionProvider = paramInstructionProvider;
        }

        /**
         * Discards the original instructions entirely, so none of the method's own logic runs
         * after this transformation.
         */
        @Override
        public void transformMethod(final MethodNode methodNode, int startParameterIndex) {
            final InsnList instructions = methodNode.instructions;

            instructions.clear();
            // Exception handlers point at labels in the cleared list, so leaving them would
            // reference instructions no longer in the method.
            methodNode.tryCatchBlocks.clear();

            paramInstructionProvider.addParameterInstructions(instructions, startParameterIndex);
            instructions.add(Utils.generateMethodInstructionNode(instrumentedMethod));
            // ARETURN returns an object reference, which fits methods with a reference return type
            // such as Animation or Animator. A void or primitive-returning method would need a
            // different return opcode.
            instructions.add(new InsnNode(Opcodes.ARETURN));
        }

    }

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        final List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        sensors.add(generateAndroidxFragmentSensors());
        // Here the instruction-sensor list is empty and the method sensors go in the third
        // argument.
        return new DefaultSubTransformer("SessionReplayFragmentTransformer", new ArrayList<>(),
                sensors, classResolver);
    }

    private SensorGroup<MethodSensor> generateAndroidxFragmentSensors() {
        final String fragmentClassName = Utils.dotToSlash(ANDROID_FRAGMENT);
        final String instrumentorClassName = Utils.dotToSlash("com.dynatrace.android.internal.api.InstrumentorApi");
        // pushes this, the three animation parameters (int, boolean, int) and this.getContext()
        final ParameterInstructionProvider provider = (instructions, startParameterIndex) -> {
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                // The three arguments are loaded by slot starting at startParameterIndex. Each is
                // a single-slot int or boolean (a JVM boolean is loaded with ILOAD), so
                // consecutive slots line up: with startParameterIndex 1 the loads read slots 1, 2
                // and 3.
                instructions.add(new VarInsnNode(Opcodes.ILOAD, startParameterIndex));
                instructions.add(new VarInsnNode(Opcodes.ILOAD, startParameterIndex + 1));
                instructions.add(new VarInsnNode(Opcodes.ILOAD, startParameterIndex + 2));
                // A second copy of this serves as the receiver for getContext, whose Context
                // result becomes the last argument. The stack then holds Object, int, boolean,
                // int, Context, which is what both target descriptors expect.
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                instructions.add(Utils.generateMethodInstructionNode(
                    MethodInstruction.createPublicMethodInstruction(
                        fragmentClassName, "getContext", "()Landroid/content/Context;")));
            };

        // Each MethodInfo names a public method by name and descriptor. onCreateAnimation and
        // onCreateAnimator share the (IZI) parameter list, which is why one provider serves both.
        final MethodInfo onViewCreated = new MethodInfo("onViewCreated",
                "(Landroid/view/View;Landroid/os/Bundle;)V",
                Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        final MethodInfo onCreateAnimation = new MethodInfo("onCreateAnimation",
                "(IZI)Landroid/view/animation/Animation;",
                Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        final MethodInfo onCreateAnimator = new MethodInfo("onCreateAnimator",
                "(IZI)Landroid/animation/Animator;",
                Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        // The predicate matches only a class whose name equals the dotted Fragment name exactly,
        // so classes named otherwise are not selected by this group.
        return new SensorGroupImpl<>(
                otherClassInfo -> ANDROID_FRAGMENT.equals(otherClassInfo.getName()),
                new MethodSensor[] {
                        new MethodSensorImpl(
                                onViewCreated, new StartMethodTransformation(
                                        MethodInstruction.createStaticMethodInstruction(
                                                instrumentorClassName, "fragmentViewCreated",
                                                "(Ljava/lang/Object;"
                                                        + "Landroid/view/View;"
                                                        + "Landroid/os/Bundle;)V"),
                                        ParameterInstructionProvider.withThisAndAllParameters(
                                                "(Landroid/view/View;" + "Landroid/os/Bundle;)V"))),
                        new MethodSensorImpl(
                                onCreateAnimation, new ReplaceInsnListTransformation(MethodInstruction.createStaticMethodInstruction(
                                instrumentorClassName, "onCreateFragmentAnimation",
                                "(Ljava/lang/Object;" +
                                        "I" +
                                        "Z" +
                                        "I" +
                                        "Landroid/content/Context;" +
                                        ")Landroid/view/animation/Animation;"),
                                        provider)),
                        new MethodSensorImpl(
                                onCreateAnimator, new ReplaceInsnListTransformation(MethodInstruction.createStaticMethodInstruction(
                                instrumentorClassName, "onCreateFragmentAnimator",
                                "(Ljava/lang/Object;" +
                                        "I" +
                                        "Z" +
                                        "I" +
                                        "Landroid/content/Context;" +
                                        ")Landroid/animation/Animator;"),
                                        provider))
                });
    }
}

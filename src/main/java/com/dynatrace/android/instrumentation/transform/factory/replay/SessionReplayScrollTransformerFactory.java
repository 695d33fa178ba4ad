/*
 * Makes scrolling in list, recycler and nested scroll views visible to the instrumentation API.
 * For AbsListView, an instruction sensor rewrites calls to setOnScrollListener into a static
 * InstrumentorApi call. For RecyclerView, a callback registers a scroll listener when the
 * three-argument constructor finishes and again after clearOnScrollListeners. For
 * NestedScrollView, the listener in mOnScrollChangeListener is wrapped both at the end of the
 * three-argument constructor and on entry to setOnScrollChangeListener, so a listener is wrapped
 * whether it arrives during construction or through the setter.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.ExitConstructorTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionReplayScrollTransformerFactory implements TransformerFactory {

    private static final Logger logger = LoggerFactory.getLogger("SessionReplayScrollTransformerFactory");

    /**
     * Dotted name, resolved through the ClassResolver for the instruction-sensor group and
     * slash-converted for the matched call.
     */
    private static final String ABS_LIST_VIEW = "android.widget.AbsListView";

    private static final String CONTEXT = "android.content.Context";

    private static final String ATTRIBUTE_SET = "android.util.AttributeSet";

    private static final String RECYCLER_VIEW = "androidx.recyclerview.widget.RecyclerView";

    /**
     * Resolves to (Landroid/content/Context;Landroid/util/AttributeSet;I)V, the constructor taking
     * a Context, an AttributeSet and an int.
     */
    private static final String RECYCLER_VIEW_DESCRIPTOR = "(L" + Utils.dotToSlash(CONTEXT) + ";L" + Utils.dotToSlash(ATTRIBUTE_SET) + ";I)V";

    /**
     * Compared with getName in the NestedScrollView group predicate.
     */
    private static final String NESTED_SCROLL_VIEW = "androidx.core.widget.NestedScrollView";

    @Override
    public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
        // The method sensors run RecyclerView first, then NestedScrollView. The single AbsListView
        // group is the only instruction-sensor group.
        final List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateRecyclerViewSensor());
        methodSensors.add(generateNestedScrollViewSensor());

        return new DefaultSubTransformer("SessionReplayScrollTransformer",
            Collections.singletonList(generateListViewSensor(classResolver)),
            methodSensors, classResolver);
    }

    private SensorGroup<InstructionSensor> generateListViewSensor(final ClassResolver classResolver) {
        // The instance call leaves the list view and then the listener on the stack. These are
        // exactly the two parameters of the static replacement, in the same order, so the call can
        // be swapped one for one.
        final ReplaceInstructionSensor sensorSetOnScrollListener = new ReplaceInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(ABS_LIST_VIEW),
                "setOnScrollListener",
                "(Landroid/widget/AbsListView$OnScrollListener;)V"),
            MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash(
                    "com.dynatrace.android.internal.api.InstrumentorApi"), "setOnScrollListener",
                "(Landroid/widget/AbsListView;Landroid/widget/AbsListView$OnScrollListener;)V"));

        // Unlike the other groups here, this one is built from the resolved class rather than a
        // name predicate.
        return new SensorGroupImpl<>(classResolver.resolveClass(ABS_LIST_VIEW),
            new InstructionSensor[] {sensorSetOnScrollListener});
    }

    private SensorGroup<MethodSensor> generateNestedScrollViewSensor() {
        // Takes a listener and returns the listener to use in its place. Both NestedScrollView
        // transformations use it.
        final MethodInstruction wrapOnScrollChangeListener = MethodInstruction.createStaticMethodInstruction(
            Utils.dotToSlash("com.dynatrace.android.internal.api.nestedscrollview.callback.NestedScrollViewCallback"), "wrapOnScrollChangeListener",
            "(Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;)Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;");

        // wraps the listener argument before the setter stores it
        final MethodTransformation setterTransformation = (methodNode, paramIndex) ->
            TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
                // Slot 1 is the first parameter of the instance setter, since slot 0 holds this;
                // paramIndex is not used.
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
                instructions.add(Utils.generateMethodInstructionNode(wrapOnScrollChangeListener));
                // Overwriting the parameter slot means every later read of it in the original body
                // sees the wrapped listener.
                instructions.add(new VarInsnNode(Opcodes.ASTORE, 1));
            });

        // wraps the listener field once the constructor is done
        final MethodTransformation constructorTransformation = (methodNode, paramIndex) ->
            TransformerUtils.insertAtMethodExitWithoutExceptionHandling(methodNode, instructions -> {
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                // DUP keeps a second reference to this. GETFIELD consumes one and pushes the
                // listener, the wrap call replaces it, and PUTFIELD then consumes this plus the
                // wrapped listener, leaving the stack as it was.
                instructions.add(new InsnNode(Opcodes.DUP));
                instructions.add(new FieldInsnNode(Opcodes.GETFIELD, "androidx/core/widget/NestedScrollView",
                    "mOnScrollChangeListener",
                    "Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;"));
                instructions.add(Utils.generateMethodInstructionNode(wrapOnScrollChangeListener));
                instructions.add(new FieldInsnNode(Opcodes.PUTFIELD, "androidx/core/widget/NestedScrollView",
                    "mOnScrollChangeListener",
                    "Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;"));
            });

        // The constructor sensor matches only the public (Context, AttributeSet, int) constructor,
        // and the setter sensor matches the public void setOnScrollChangeListener.
        return new SensorGroupImpl<>(otherClassInfo -> NESTED_SCROLL_VIEW.equals(otherClassInfo.getName()), new MethodSensor[] {
            new MethodSensorImpl(
                new MethodInfo("<init>", "(L" + Utils.dotToSlash(CONTEXT) + ";L" + Utils.dotToSlash(ATTRIBUTE_SET)
                    + ";I)V",
                    Opcodes.ACC_PUBLIC, null, new ArrayList<>()), constructorTransformation),
            new MethodSensorImpl(
                new MethodInfo("setOnScrollChangeListener",
                    "(Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;)V",
                    Opcodes.ACC_PUBLIC, null, new ArrayList<>()), setterTransformation)
        });
    }

    /**
     * Both sensors use ExitConstructorTransformation with the same callback and provider. The
     * second applies it to clearOnScrollListeners, which is not a constructor.
     */
    private SensorGroup<MethodSensor> generateRecyclerViewSensor() {
        // Receives the RecyclerView itself, supplied by withThis.
        final MethodInstruction addOnScrollListener =
            MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash(
                    "com.dynatrace.android.internal.api.recyclerview.callback.RecyclerViewCallback"), "addOnScrollListener",
                "(Landroidx/recyclerview/widget/RecyclerView;)V");

        // the listener is added after construction and added again after all listeners are cleared
        return new SensorGroupImpl<>(otherClassInfo -> RECYCLER_VIEW.equals(otherClassInfo.getName()), new MethodSensor[] {
            new MethodSensorImpl(
                new MethodInfo("<init>", RECYCLER_VIEW_DESCRIPTOR,
                    Opcodes.ACC_PUBLIC, null, new ArrayList<>()),
                new ExitConstructorTransformation(addOnScrollListener, ParameterInstructionProvider.withThis())),
            new MethodSensorImpl(
                new MethodInfo("clearOnScrollListeners", "()V",
                    Opcodes.ACC_PUBLIC, null, new ArrayList<>()),
                new ExitConstructorTransformation(addOnScrollListener, ParameterInstructionProvider.withThis()))
        });
    }
}

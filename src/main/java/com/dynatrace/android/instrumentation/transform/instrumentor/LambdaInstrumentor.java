/*
 * Instruments lambdas created through invokedynamic by routing each one through a new static
 * trampoline method in the same class. For every LambdaMetafactory.metafactory site with three
 * bootstrap arguments, transformMethod derives a trampoline name. instrumentLambda then looks for
 * an instruction sensor matching the lambda's implementation handle and for method sensors
 * matching the implemented interface method. Only if one applies is the trampoline generated,
 * added to the class and made the bootstrap target; the sensors then rewrite the trampoline.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.UnknownLambdaTagException;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.UnableToInstrumentException;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.util.LambdaConverterData;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LambdaInstrumentor {

    private static final String CLASS_LAMBDA_METAFACTORY = "java/lang/invoke/LambdaMetafactory";
    private static final String METHOD_LAMBDA_METAFACTORY = "metafactory";
    /**
     * This is the descriptor of the plain metafactory bootstrap. LambdaMetafactory.altMetafactory,
     * which is used for serializable lambdas or extra marker interfaces, has another name and
     * descriptor, so it falls into the unknown-instruction branch.
     */
    private static final String DESC_LAMBDA_METAFACTORY =
            "(" +
                    "Ljava/lang/invoke/MethodHandles$Lookup;" +
                    "Ljava/lang/String;" +
                    "Ljava/lang/invoke/MethodType;" +
                    "Ljava/lang/invoke/MethodType;" +
                    "Ljava/lang/invoke/MethodHandle;" +
                    "Ljava/lang/invoke/MethodType;" +
                    ")Ljava/lang/invoke/CallSite;";

    private static final Logger logger = LoggerFactory.getLogger("LambdaInstrumentor");

    /**
     * Class-file UTF-8 constants hold at most 65535 bytes, so a generated name of 65536 characters
     * or more is refused.
     */
    private static final int MAX_LENGTH_METHOD_NAME = 65536;
    /**
     * These are the bootstrap owner and name pairs javac emits for string concatenation; they are
     * not logged as unknown.
     */
    private static final List<String> KNOWN_INSTRUCTIONS = Arrays.asList("java/lang/invoke/StringConcatFactory.makeConcat", "java/lang/invoke/StringConcatFactory.makeConcatWithConstants");

    private final ClassResolver classResolver;
    private final List<SensorGroup<InstructionSensor>> instructionTransformers;
    private final List<SensorGroup<MethodSensor>> methodSensors;

    public LambdaInstrumentor(ClassResolver classResolver, List<SensorGroup<InstructionSensor>> instructionTransformers, List<SensorGroup<MethodSensor>> methodSensors) {
        this.instructionTransformers = instructionTransformers;
        this.methodSensors = methodSensors;
        this.classResolver = classResolver;
    }

    public boolean transformMethod(ClassNode classNode, MethodNode node, ExclusionManager excludes) {

        List<InvokeDynamicInsnNode> invokeDynamicInstructions = new ArrayList<>();
        for (AbstractInsnNode instruction : node.instructions) {
            if (instruction instanceof InvokeDynamicInsnNode) {
                invokeDynamicInstructions.add((InvokeDynamicInsnNode) instruction);
            }
        }

        boolean result = false;
        // Counts metafactory sites in order within this method, instrumented or not. The count is
        // part of each trampoline name, so two lambdas in one method get different names.
        int lambdaNumber = 0;
        for (InvokeDynamicInsnNode insn : invokeDynamicInstructions) {
            if (insn.bsm.getOwner().equals(CLASS_LAMBDA_METAFACTORY)
                    && insn.bsm.getName().equals(METHOD_LAMBDA_METAFACTORY)
                    && insn.bsm.getDesc().equals(DESC_LAMBDA_METAFACTORY)
                    && insn.bsmArgs.length == 3) {

                String methodName;
                // The names <init> and <clinit> contain angle brackets, which the JVM allows only
                // in those two special names, so they become new and static.
                if (node.name.equals("<init>")) {
                    methodName = "new";
                } else if (node.name.equals("<clinit>")) {
                    methodName = "static";
                } else {
                    methodName = node.name;
                }

                // Descriptor characters that are not allowed in a method name become dashes, and
                // keeping the descriptor in the name keeps overloads apart. For example, the
                // second lambda in onCreate(Landroid/os/Bundle;)V gets the name
                // instrumented$1$onCreate$-Landroid-os-Bundle--V.
                String escapedDesc = node.desc.replaceAll("[.;\\[/()]", "-");
                String extractedLambdaMethodName = "instrumented$" + lambdaNumber + "$" + methodName + "$" + escapedDesc;
                if (extractedLambdaMethodName.length() >= MAX_LENGTH_METHOD_NAME) {
                    throw new UnableToInstrumentException("exceeded max length for method name " + extractedLambdaMethodName);
                }

                lambdaNumber++;
                // The non-short-circuit |= still processes every lambda after the first success.
                result |= instrumentLambda(insn, extractedLambdaMethodName, classNode, excludes);
            } else {
                // Sites that are not metafactory calls are never transformed; only those outside
                // the string concatenation list are logged.
                if (!KNOWN_INSTRUCTIONS.contains(insn.bsm.getOwner() + "." + insn.bsm.getName())) {
                    logger.info("found unknown invokedynamic instruction: owner={} name={} desc={} in {}#{}", insn.bsm.getOwner(), insn.bsm.getName(), insn.bsm.getDesc(), Utils.slashToDot(classNode.name), node.name);
                }
            }
        }
        return result;
    }

    private boolean instrumentLambda(InvokeDynamicInsnNode node, String extractedLambdaMethodName, ClassNode classNode, ExclusionManager excludes) {
        Type lambdaMethod;
        Handle methodHandle;
        Type methodDefinition;
        // A bootstrap argument of an unexpected type causes this lambda to be skipped instead of
        // failing the whole method.
        try {
            lambdaMethod = (Type) node.bsmArgs[0];
            methodHandle = (Handle) node.bsmArgs[1];
            methodDefinition = (Type) node.bsmArgs[2];
        } catch (ClassCastException e) {
            logger.info("unknown/invalid lambda bootstrap method in {}", Utils.slashToDot(classNode.name), e);
            return false;
        }

        Optional<InstructionSensor> instructionTransformer = findInstructionTransformer(methodHandle, excludes);
        List<MethodSensor> methodTransformers = findMethodTransformers(node, lambdaMethod);
        // When no sensor matches, nothing is generated, so the class stays unchanged for this
        // lambda.
        if (!instructionTransformer.isPresent() && methodTransformers.isEmpty()) {
            return false;
        }

        LambdaConverterData lambdaConverterData;
        try {
            // The trampoline must exist before either sensor runs, because both act on the
            // trampoline and not on the original lambda target.
            lambdaConverterData = addTrampolineMethod(classNode, node, extractedLambdaMethodName, methodHandle, methodDefinition);
        } catch (UnknownLambdaTagException e) {
            // The exception comes from building the trampoline, which happens before it is added
            // to the class. Returning false here therefore leaves both the class and the bootstrap
            // arguments untouched.
            logger.info("unknown invokedynamic node", e);
            return false;
        }
        instructionTransformer.ifPresent(instructionSensor -> instructionSensor.transform(lambdaConverterData.getMethodNode(), lambdaConverterData.getMethodInsnNode()));
        MethodNode trampoline = lambdaConverterData.getMethodNode();
        Type trampolineMethod = Type.getType(trampoline.desc);
        // difference of the argument sizes in words (upper bits of getArgumentsAndReturnSizes)
        int varInsnNumberOffset = (trampolineMethod.getArgumentsAndReturnSizes() >> 2)
                - (methodDefinition.getArgumentsAndReturnSizes() >> 2);
        // The offset is how many more argument words the trampoline has than the interface method.
        // For example, a trampoline taking two references against an interface method taking one
        // gives 3 - 2 = 1, since both counts include one slot for this; long and double arguments
        // count as two words.
        for (MethodSensor methodTransformer : methodTransformers) {
            methodTransformer.transformMethod(trampoline, varInsnNumberOffset);
        }
        return true;
    }

    /**
     * Matches the lambda's implementation handle the way InstructionInstrumentor matches a call.
     * Excluded owners yield empty, resolution failures are logged and rethrown, and among matching
     * sensors findAny picks one.
     */
    private Optional<InstructionSensor> findInstructionTransformer(Handle methodHandle, ExclusionManager excludes) {
        String className = Type.getObjectType(methodHandle.getOwner()).getClassName();
        if (excludes.filterInvokeInstruction(className, methodHandle.getName(), methodHandle.getDesc())) {
            logger.debug("exclude method handle {}#{}{}", className, methodHandle.getName(), methodHandle.getDesc());
            return Optional.empty();
        }

        ClassInfo classInfo;
        try {
            classInfo = classResolver.resolveClass(className);
        } catch (Throwable e) {
            logger.info("skip instruction with unknown method call {}#{}{}, {}", className, methodHandle.getName(), methodHandle.getDesc(), e.toString());
            throw e;
        }
        return instructionTransformers.stream()
                .filter(sensorGroup -> sensorGroup.matchClass(classInfo))
                .flatMap(sensorGroup -> sensorGroup.getSensors().stream())
                .filter(sensor -> sensor.matchInstruction(classInfo, methodHandle.getName(), methodHandle.getDesc()))
                .findAny();
    }

    /**
     * The interface a lambda implements is the return type of the invokedynamic descriptor, and
     * its method name is the invokedynamic name; for example, a View.OnClickListener lambda has
     * the name onClick. All matching method sensors are collected, not just one.
     */
    private List<MethodSensor> findMethodTransformers(InvokeDynamicInsnNode node, Type lambdaMethod) {
        Type returnType = Type.getType(node.desc);
        String className = returnType.getReturnType().getClassName();
        ClassInfo classInfo;
        try {
            classInfo = classResolver.resolveClass(className);
        } catch (Throwable e) {
            logger.info("skip unknown NameAndType: type={} name={}, {}", node.desc, node.name, e.toString());
            throw e;
        }

        return methodSensors.stream()
                .filter(sensorGroup -> sensorGroup.matchClass(classInfo))
                .flatMap(sensorGroup -> sensorGroup.getSensors().stream())
                .filter(sensor -> sensor.matchMethod(classInfo, node.name, lambdaMethod.getDescriptor(), true))
                .collect(Collectors.toList());
    }


    /**
     * Builds the trampoline from the implementation handle, the instantiated type and the captured
     * argument types, and adds it to the class. It then replaces bootstrap argument 1 so that the
     * lambda calls the trampoline.
     */
    private LambdaConverterData addTrampolineMethod(ClassNode classNode, InvokeDynamicInsnNode node, String newName, Handle methodHandle, Type lambdaDefinition) throws UnknownLambdaTagException {

        Type methodType = Type.getType(node.desc);
        String lambdaClass = methodType.getReturnType().getClassName(); // Lambdas return the type they implement
        String targetClass = Type.getObjectType(methodHandle.getOwner()).getClassName();
        if (logger.isDebugEnabled()) {
            logger.debug("Detected lambda for method {}#{}{} in class {}. Instrument bootstrap method with method call {}#{}{}", lambdaClass, node.name, lambdaDefinition.getDescriptor(), Utils.slashToDot(classNode.name), targetClass, methodHandle.getName(), methodHandle.getDesc());
        }
        LambdaConverterData lambdaConverterData = Utils.extractLambdaIntoExtraMethod(newName, methodHandle, lambdaDefinition, methodType.getArgumentTypes());
        MethodNode trampoline = lambdaConverterData.getMethodNode();

        logger.debug("New method {}#{}{} created in {}", lambdaClass, trampoline.name, trampoline.desc, Utils.slashToDot(classNode.name));
        classNode.methods.add(trampoline);
        // The new handle is H_INVOKESTATIC and owned by this class. Its interface flag follows the
        // class's ACC_INTERFACE bit, because a handle to a method declared in an interface has to
        // say so.
        node.bsmArgs[1] = new Handle(Opcodes.H_INVOKESTATIC, classNode.name, newName, trampoline.desc,
                (classNode.access & Opcodes.ACC_INTERFACE) != 0);
        return lambdaConverterData;
    }

}

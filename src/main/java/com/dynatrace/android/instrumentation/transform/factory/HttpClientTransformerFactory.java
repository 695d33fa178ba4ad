/*
 * Builds a DefaultSubTransformer that instruments Apache HttpClient usage through two instruction
 * sensor groups and no method sensors. One group replaces each execute call with a static
 * HttpClientCallback.execute that takes the client as an extra leading argument. The other adds a
 * HttpClientCallback.newInstance call after each HttpRequestBase constructor call. Both group
 * matchers come from the class resolver, and because DefaultSubTransformer skips classes its
 * instruction groups match, the matched classes are not rewritten themselves.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertAfterInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensorImpl;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientTransformerFactory implements TransformerFactory{
    private static final Logger logger = LoggerFactory.getLogger("HttpClientTransformerFactory");
    private static final String HTTP_CLIENT = "org.apache.http.client.HttpClient";
    private static final String HTTP_REQUEST_BASE = "org.apache.http.client.methods.HttpRequestBase";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateHttpClientSensors(classResolver));
        instructionSensors.add(generateHttpRequestBaseSensors(classResolver));

        return new DefaultSubTransformer("HttpClientTransformer", instructionSensors, new ArrayList<>(), classResolver);
    }

    private SensorGroup<InstructionSensor> generateHttpRequestBaseSensors(ClassResolver classResolver) {
        return new SensorGroupImpl<>(
                classResolver.resolveClass(HTTP_REQUEST_BASE),
                new InstructionSensor[]{
                        new InsertAfterInstructionSensor("<init>", (insnList) -> {
                            // keep the new request on the stack and pass a copy to the callback
                            insnList.add(new InsnNode(Opcodes.DUP));

                            // Trace: after new, DUP and the constructor call, one request
                            // reference remains. The added DUP makes two, newInstance consumes
                            // one, and the caller still gets its request, so the stack depth ends
                            // unchanged.
                            insnList.add(Utils.generateMethodInstructionNode(MethodInstruction.createStaticMethodInstruction(
                                    Utils.dotToSlash("com.dynatrace.android.callback.HttpClientCallback"),
                                    "newInstance",
                                    "(Lorg/apache/http/client/methods/HttpRequestBase;)V"
                            )));
                        })
                }
        );
    }

    private SensorGroup<InstructionSensor> generateHttpClientSensors(ClassResolver classResolver) {
        // The predicate checks only the method name, so every call named execute in this group is
        // rewritten whatever its owner or descriptor, and each overload keeps its own arguments.
        return new SensorGroupImpl<>(
                classResolver.resolveClass(HTTP_CLIENT),
                new InstructionSensor[]{
                        new InstructionSensorImpl(
                                (owner, methodName, desc) -> methodName.equals("execute"),
                                (methodNode, methodInsnNode) -> {
                                    // the static replacement takes the client as its first argument
                                    StringBuilder sb = new StringBuilder(methodInsnNode.desc);
                                    // Index 1 is just after the opening parenthesis. For example,
                                    // (Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;
                                    // becomes
                                    // (Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;,
                                    // so the receiver already on the stack lines up as that first
                                    // parameter.
                                    sb.insert(1, "Lorg/apache/http/client/HttpClient;");
                                    // set swaps the call in place, so the surrounding instructions
                                    // and the return type stay as they were. The final false marks
                                    // the owner as a class, not an interface.
                                    methodNode.instructions.set(
                                            methodInsnNode,
                                            new MethodInsnNode(
                                                    Opcodes.INVOKESTATIC,
                                                    "com.dynatrace.android.callback.HttpClientCallback".replace('.', '/'),
                                                    "execute",
                                                    sb.toString(),
                                                    false
                                            )
                                    );
                                }
                        )
                }
        );
    }
}

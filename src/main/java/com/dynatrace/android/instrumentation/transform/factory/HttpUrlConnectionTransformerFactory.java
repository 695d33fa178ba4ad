/*
 * Builds a DefaultSubTransformer that routes HttpURLConnection and URLConnection usage through
 * static methods of the Callback class, using three instruction sensor groups and no method
 * sensors. Replace sensors swap a virtual getter call for a static one that takes the receiver as
 * its single argument. Insert-after sensors place a DUP and a static notification call right after
 * a connection is constructed or returned by URL.openConnection. The first group's matcher comes
 * from the class resolver, while the other two compare exact class names. Because
 * DefaultSubTransformer skips classes its instruction groups match, these classes themselves are
 * not rewritten.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertAfterInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;

public class HttpUrlConnectionTransformerFactory implements TransformerFactory {
    /**
     * These names are dotted. They are converted with Utils.dotToSlash wherever a bytecode owner
     * is needed, and are compared directly against ClassInfo names in the exact matchers.
     */
    private static final String HTTP_URL_CONNECTION = "java.net.HttpURLConnection";
    private static final String URL_CONNECTION = "java.net.URLConnection";
    private static final String URL = "java.net.URL";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateHttpUrlConnectionSensors(classResolver));
        instructionSensors.add(generateUrlConnectionSensors());
        instructionSensors.add(generateUrlSensors());

        return new DefaultSubTransformer("HttpUrlConnectionTransformer", instructionSensors, new ArrayList<>(), classResolver);
    }

    private SensorGroup<InstructionSensor> generateHttpUrlConnectionSensors(ClassResolver classResolver) {
        // Computed once and shared by all four sensors in this group, in slash form for use as a
        // bytecode owner.
        String dynatraceClassName = Utils.dotToSlash("com.dynatrace.android.callback.Callback");
        return new SensorGroupImpl<>(
                classResolver.resolveClass(HTTP_URL_CONNECTION),
                new InstructionSensor[]{
                        new ReplaceInstructionSensor(
                                MethodInstruction.createPublicMethodInstruction(
                                        Utils.dotToSlash(HTTP_URL_CONNECTION),
                                        "getResponseCode",
                                        "()I"
                                ),
                                MethodInstruction.createStaticMethodInstruction(
                                        dynatraceClassName,
                                        "getResponseCode",
                                        "(Ljava/net/HttpURLConnection;)I"
                                )
                        ),
                        new ReplaceInstructionSensor(
                                MethodInstruction.createPublicMethodInstruction(
                                        Utils.dotToSlash(URL_CONNECTION),
                                        "getInputStream",
                                        "()Ljava/io/InputStream;"
                                ),
                                MethodInstruction.createStaticMethodInstruction(
                                        dynatraceClassName,
                                        "getInputStream",
                                        "(Ljava/net/HttpURLConnection;)Ljava/io/InputStream;"
                                )
                        ),
                        new ReplaceInstructionSensor(
                                MethodInstruction.createPublicMethodInstruction(
                                        Utils.dotToSlash(URL_CONNECTION),
                                        "getOutputStream",
                                        "()Ljava/io/OutputStream;"
                                ),
                                MethodInstruction.createStaticMethodInstruction(
                                        dynatraceClassName,
                                        "getOutputStream",
                                        "(Ljava/net/HttpURLConnection;)Ljava/io/OutputStream;"
                                )
                        ),
                        new InsertAfterInstructionSensor(
                                "<init>",
                                (insnList) -> {
                                    // keep the new connection on the stack and pass a copy to the callback
                                    insnList.add(new InsnNode(Opcodes.DUP));

                                    // The added DUP copies the connection left after the
                                    // constructor call. newInstance consumes the copy and returns
                                    // void, so the original reference stays for the code that
                                    // follows.
                                    insnList.add(Utils.generateMethodInstructionNode(MethodInstruction.createStaticMethodInstruction(
                                            dynatraceClassName,
                                            "newInstance",
                                            "(Ljava/net/HttpURLConnection;)V"
                                    )));
                                }
                        ),
                }
        );
    }

    private SensorGroup<InstructionSensor> generateUrlConnectionSensors() {
        // Matches only the exact name java.net.URLConnection. Its replacements take a
        // URLConnection parameter, unlike the same getters in the first group, which declare
        // HttpURLConnection.
        return new SensorGroupImpl<>(
                otherClassInfo -> URL_CONNECTION.equals(otherClassInfo.getName()),
                new InstructionSensor[] { 
                        new ReplaceInstructionSensor(
                                MethodInstruction.createPublicMethodInstruction(
                                        Utils.dotToSlash(URL_CONNECTION),
                                        "getInputStream",
                                        "()Ljava/io/InputStream;"
                                ),
                                MethodInstruction.createStaticMethodInstruction(
                                        Utils.dotToSlash("com.dynatrace.android.callback.Callback"),
                                        "getInputStream",
                                        "(Ljava/net/URLConnection;)Ljava/io/InputStream;"
                                )
                        ),
                        new ReplaceInstructionSensor(
                                MethodInstruction.createPublicMethodInstruction(
                                        Utils.dotToSlash(URL_CONNECTION),
                                        "getOutputStream",
                                        "()Ljava/io/OutputStream;"
                                ),
                                MethodInstruction.createStaticMethodInstruction(
                                        Utils.dotToSlash("com.dynatrace.android.callback.Callback"),
                                        "getOutputStream",
                                        "(Ljava/net/URLConnection;)Ljava/io/OutputStream;"
                                )
                        )
                } 
        );
    }

    private SensorGroup<InstructionSensor> generateUrlSensors() {
        // Matches only the exact name java.net.URL. Unlike the constructor sensors, it hooks the
        // return of one specific call, so it is given a MethodInstruction instead of a bare method
        // name.
        return new SensorGroupImpl<>(
                otherClassInfo -> URL.equals(otherClassInfo.getName()),
                new InstructionSensor[]{
                        new InsertAfterInstructionSensor(
                                MethodInstruction.createPublicMethodInstruction(
                                        Utils.dotToSlash(URL),
                                        "openConnection",
                                        "()Ljava/net/URLConnection;"
                                ),
                                (insnList) -> {
                                    // keep the returned connection on the stack and pass a copy to the callback
                                    insnList.add(new InsnNode(Opcodes.DUP));
                                    // Trace: openConnection leaves one URLConnection reference and
                                    // DUP makes two. The static openConnection(URLConnection)V
                                    // consumes one and returns nothing, leaving the original for
                                    // the caller's cast or store. Without the DUP, the caller
                                    // would find no connection on the stack.
                                    insnList.add(Utils.generateMethodInstructionNode(MethodInstruction.createStaticMethodInstruction(
                                            Utils.dotToSlash("com.dynatrace.android.callback.Callback"),
                                            "openConnection",
                                            "(Ljava/net/URLConnection;)V"
                                    )));
                                }
                        )
                }
        );
    }
}

/*
 * Builds the OkHttp3 sub-transformer from three sensor groups. Call sites of okhttp3.Call.execute
 * and enqueue are rewritten into static calls on OkCallback. Implementations of okhttp3.Callback
 * get enter and exit calls for onResponse and onFailure. The OkHttpClient constructor that takes a
 * Builder passes that builder to OkCallback.newInstance_start at its start. mandatoryClasses
 * reports OkHttpClient, and a class filter covers the okhttp3 package except OkUrlFactory.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dynatrace.android.instrumentation.MethodInstruction.createInterfaceMethodInstruction;
import static com.dynatrace.android.instrumentation.MethodInstruction.createStaticMethodInstruction;

public class OkHttpTransformerFactory implements TransformerFactory {

    private static final Logger logger = LoggerFactory.getLogger("OkHttpTransformerFactory");

    private static final String CALL = "okhttp3.Call";
    private static final String CALLBACK = "okhttp3.Callback";
    private static final String CLIENT = "okhttp3.OkHttpClient";

    private static final String OK_URL_FACTORY = "okhttp3.OkUrlFactory";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // The Call group is the only instruction-level group; the Callback and client groups are
        // method-level and go in the second list.
        SensorGroup<InstructionSensor> callSensors = generateCallSensors(classResolver);
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateCallbackSensors(classResolver));
        methodSensors.add(generateOkHttpClientSensors());

        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(callSensors);
        return new DefaultSubTransformer("OkHttp3Transformer", instructionSensors, methodSensors, classResolver);
    }

    @Override
    public List<String> mandatoryClasses() {
        return Collections.singletonList(CLIENT);
    }

    @Override
    public List<ClassLevelFilter> excludeClassFiles() {
        // The single filter matches names by prefix. okhttp3.Call and okhttp3.internal.Util give
        // true. okhttp3.OkUrlFactory and any name beginning with it, such as
        // okhttp3.OkUrlFactory$1, give false, as do names outside okhttp3.
        return Collections.singletonList(className -> {
            // filter out every sdk class but not okURLFactory
            return className.startsWith("okhttp3.") && !className.startsWith(OK_URL_FACTORY);
        });
    }

    private SensorGroup<InstructionSensor> generateCallSensors(ClassResolver classResolver) {
        // Each replacement keeps the operand stack shape. The interface call consumes the Call
        // receiver plus its arguments, and the static replacement takes that same Call as its
        // first parameter. So Call.execute() becomes OkCallback.execute(Call), returning the same
        // Response, and Call.enqueue(Callback) becomes OkCallback.enqueue(Call, Callback),
        // returning nothing.
        return new SensorGroupImpl<>(classResolver.resolveClass(CALL),
                new InstructionSensor[]{
                        new ReplaceInstructionSensor(
                                createInterfaceMethodInstruction(Utils.dotToSlash(CALL), "execute", "()Lokhttp3/Response;"),
                                createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.OkCallback"), "execute", "(Lokhttp3/Call;)Lokhttp3/Response;")
                        ),
                        new ReplaceInstructionSensor(
                                createInterfaceMethodInstruction(Utils.dotToSlash(CALL), "enqueue", "(Lokhttp3/Callback;)V"),
                                createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.OkCallback"), "enqueue", "(Lokhttp3/Call;Lokhttp3/Callback;)V")
                        )
                });

    }

    private SensorGroup<MethodSensor> generateCallbackSensors(ClassResolver classResolver) {
        // Both Callback methods are flagged public abstract, as interface methods are. Each enter
        // hook takes the same parameters as the method it wraps, while each exit hook takes none.
        MethodInfo onResponseMethodInfo = new MethodInfo("onResponse", "(Lokhttp3/Call;Lokhttp3/Response;)V", Opcodes.ACC_PUBLIC |
                Opcodes.ACC_ABSTRACT, null, new ArrayList<>());

        MethodInfo onFailureMethodInfo = new MethodInfo("onFailure", "(Lokhttp3/Call;Ljava/io/IOException;)V", Opcodes.ACC_PUBLIC |
                Opcodes.ACC_ABSTRACT, null, new ArrayList<>());

        return new SensorGroupImpl<>(classResolver.resolveClass(CALLBACK),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                onResponseMethodInfo,
                                MethodSensorImpl.generateDefaultMethodTransformer(createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.OkCallback"),
                                        "onResponse_enter",
                                        "(Lokhttp3/Call;Lokhttp3/Response;)V"), createStaticMethodInstruction(Utils.dotToSlash("com" +
                                        ".dynatrace.android.callback.OkCallback"), "onResponse_exit", "()V"))
                        ), new MethodSensorImpl(
                        onFailureMethodInfo,
                        MethodSensorImpl.generateDefaultMethodTransformer(
                                createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.OkCallback"),
                                        "onFailure_enter",
                                        "(Lokhttp3/Call;Ljava/io/IOException;)V"),
                                createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback.OkCallback"),
                                        "onFailure_exit",
                                        "()V")
                        )
                )});
    }

    private SensorGroup<MethodSensor> generateOkHttpClientSensors() {
        // Targets the constructor that takes an OkHttpClient.Builder, written OkHttpClient$Builder
        // in the internal name; the access flag is 0 rather than ACC_PUBLIC.
        MethodInfo methodInfo = new MethodInfo("<init>", "(Lokhttp3/OkHttpClient$Builder;)V", 0, null, new ArrayList<>());
        // This group matches by exact name equality through a predicate rather than through
        // resolveClass, so only a class named okhttp3.OkHttpClient qualifies.
        return new SensorGroupImpl<>(otherClassInfo -> CLIENT.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new StartMethodTransformation(createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.callback" +
                                        ".OkCallback"), "newInstance_start", "(Lokhttp3/OkHttpClient$Builder;)V"),
                                        ParameterInstructionProvider.withAllParameters("(Lokhttp3/OkHttpClient$Builder;)V")
                                )
                        )});
    }

}

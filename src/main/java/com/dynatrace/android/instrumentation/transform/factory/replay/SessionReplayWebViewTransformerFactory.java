/*
 * Attaches session-replay hooks to call sites whose owner resolves to WebView. Both loadUrl
 * overloads share one instruction builder that calls InstrumentorApi.trackWebView. Calls to
 * setWebViewClient are handed to a replace sensor that targets the static
 * InstrumentorApi.setWebViewClient. Only instruction sensors are produced, and the method sensor
 * list passed on is empty.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.ALOAD;

public class SessionReplayWebViewTransformerFactory implements TransformerFactory {

    private static final String WEB_VIEW = "android.webkit.WebView";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensorList = new ArrayList<>();
        instructionSensorList.add(generateWebViewSensors(classResolver));
        return new DefaultSubTransformer("SessionReplayWebViewTransformer", instructionSensorList, new ArrayList<>(), classResolver);
    }

    private SensorGroup<InstructionSensor> generateWebViewSensors(ClassResolver classResolver) {
        // Given a local variable index, the builder emits an ALOAD of that slot and then a static
        // trackWebView(WebView)V call. That call pops the reference the ALOAD pushed, so the
        // emitted pair leaves the operand stack as it found it.
        Function<Integer, InsnList> transformer = (Integer argumentIndex) -> {
            InsnList result = new InsnList();
            result.add(new VarInsnNode(ALOAD, argumentIndex));
            result.add(Utils.generateMethodInstructionNode(
                    MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.InstrumentorApi"), "trackWebView", "(Landroid/webkit/WebView;)V"))
            );
            return result;
        };

        // This is the internal form with slashes, android/webkit/WebView, and it is the owner of
        // all three matched calls.
        String webViewClassName = Utils.dotToSlash(WEB_VIEW);
        InsertBeforeInstructionSensor sensorLoadUrlOnlyString = new InsertBeforeInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(webViewClassName, "loadUrl", "(Ljava/lang/String;)V"), transformer
        );
        InsertBeforeInstructionSensor sensorLoadUrlWithMap = new InsertBeforeInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(webViewClassName, "loadUrl", "(Ljava/lang/String;Ljava/util/Map;)V"), transformer
        );
        // The static replacement takes the WebView and then the WebViewClient, the same two values
        // a virtual setWebViewClient call consumes from the stack: the receiver, then the
        // argument.
        ReplaceInstructionSensor sensorSetWebViewClient = new ReplaceInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(webViewClassName, "setWebViewClient", "(Landroid/webkit/WebViewClient;)V"),
                MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.InstrumentorApi"), "setWebViewClient", "(Landroid/webkit/WebView;Landroid/webkit/WebViewClient;)V")
        );

        // All three sensors sit in one group keyed on the resolved WebView class; nothing catches
        // resolution errors here, so they propagate.
        return new SensorGroupImpl<>(
                classResolver.resolveClass(WEB_VIEW),
                sensorLoadUrlOnlyString, sensorLoadUrlWithMap, sensorSetWebViewClient
        );
    }
}

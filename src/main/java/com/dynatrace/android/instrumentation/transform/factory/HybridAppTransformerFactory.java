/*
 * Builds a sub-transformer for apps that use Android web views, with two instruction-level sensor
 * groups and no method sensors. One group matches calls to four CookieManager cookie-removal
 * methods and pairs each with a step that calls Dynatrace.restoreCookies. The other matches both
 * WebView.loadUrl overloads and pairs each with a step that passes a WebView to
 * Dynatrace.instrumentWebView. Class names are kept in dotted form for resolveClass and converted
 * with dotToSlash wherever a JVM internal name is needed.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertAfterInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

import static com.dynatrace.android.instrumentation.MethodInstruction.createPublicMethodInstruction;
import static com.dynatrace.android.instrumentation.MethodInstruction.createStaticMethodInstruction;

public class HybridAppTransformerFactory implements TransformerFactory {

    /**
     * Dotted class name, passed as is to resolveClass and turned into the slash form
     * android/webkit/CookieManager for method instructions.
     */
    private static final String COOKIE_MANAGER = "android.webkit.CookieManager";
    private static final String WEB_VIEW = "android.webkit.WebView";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // The CookieManager group is added before the WebView group. The method-sensor list passed
        // to DefaultSubTransformer is empty, so only call sites are matched.
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateCookieManagerSensors(classResolver));
        instructionSensors.add(generateWebViewSensors(classResolver));
        return new DefaultSubTransformer("HybridAppTransformer", instructionSensors, new ArrayList<>(), classResolver);
    }

    private SensorGroup<InstructionSensor> generateCookieManagerSensors(ClassResolver classResolver) {
        // Appends a static call with descriptor ()V, which takes no arguments and returns nothing,
        // so it leaves the surrounding operand stack as it was. This one lambda is shared by all
        // four sensors below.
        TransformerUtils.InstructionFactory factory = (instructions) -> {
            instructions.add(Utils.generateMethodInstructionNode(createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.agent.Dynatrace"), "restoreCookies", "()V")));
        };

        return new SensorGroupImpl<>(classResolver.resolveClass(COOKIE_MANAGER),
                new InstructionSensor[]{
                        new InsertAfterInstructionSensor(createPublicMethodInstruction(Utils.dotToSlash(COOKIE_MANAGER), "removeAllCookie", "()V"), factory),
                        new InsertAfterInstructionSensor(createPublicMethodInstruction(Utils.dotToSlash(COOKIE_MANAGER), "removeAllCookies", "(Landroid/webkit/ValueCallback;)V"), factory),
                        new InsertAfterInstructionSensor(createPublicMethodInstruction(Utils.dotToSlash(COOKIE_MANAGER), "removeSessionCookie", "()V"), factory),
                        new InsertAfterInstructionSensor(createPublicMethodInstruction(Utils.dotToSlash(COOKIE_MANAGER), "removeSessionCookies", "(Landroid/webkit/ValueCallback;)V"), factory)});
    }

    private SensorGroup<InstructionSensor> generateWebViewSensors(ClassResolver classResolver) {
        // Given a local-variable slot, pushes the reference held there and then calls
        // instrumentWebView. Its descriptor (Landroid/webkit/WebView;)V consumes exactly that one
        // reference, so the slot must hold a WebView for the inserted code to verify.
        Function<Integer, InsnList> transformer = (startIndex) -> {
            InsnList instructions = new InsnList();
            instructions.add(new VarInsnNode(Opcodes.ALOAD, startIndex));
            instructions.add(Utils.generateMethodInstructionNode(createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.agent.Dynatrace"), "instrumentWebView", "(Landroid/webkit/WebView;)V")));
            return instructions;
        };

        InsertBeforeInstructionSensor sensorLoadUrlOnlyString = new InsertBeforeInstructionSensor(createPublicMethodInstruction(
                Utils.dotToSlash(WEB_VIEW),
                "loadUrl",
                "(Ljava/lang/String;)V"
        ), transformer);

        // The Map overload has a different descriptor, so it is listed as a second sensor, sharing
        // the same transformer as the single-String overload.
        InsertBeforeInstructionSensor sensorLoadUrlWithMap = new InsertBeforeInstructionSensor(createPublicMethodInstruction(
                Utils.dotToSlash(WEB_VIEW),
                "loadUrl",
                "(Ljava/lang/String;Ljava/util/Map;)V"
        ), transformer);

        return new SensorGroupImpl<>(classResolver.resolveClass(WEB_VIEW), new InstructionSensor[]{sensorLoadUrlOnlyString, sensorLoadUrlWithMap});
    }

}

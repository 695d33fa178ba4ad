/*
 * Builds a sensor group that applies only to the agent's ConfigurationPreset class and rewrites
 * each of its getters to return a value taken from a PresetConfiguration. Each sensor pairs a
 * public getter's name and descriptor with a transformation. Most transformations replace the body
 * with a constant through Utils.replaceGetterInstructions. The flavor getter instead returns the
 * enum constant named by InstrumentationFlavorTranslation. The session replay getter gets a sensor
 * only when that feature is enabled.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * Factory for creating a preset configuration sensor for transforming.
 */
public class ConfigurationPresetSensorFactory {

    public static final String CONFIG_PRESET_CLASS = "com.dynatrace.android.agent.conf.ConfigurationPreset";
    public static final String INSTRUMENTATION_FLAVOR_CLASS = "com.dynatrace.android.agent.conf.InstrumentationFlavor";
    /**
     * Converts dots to slashes, as descriptors require, giving a no-argument descriptor that
     * returns the agent's flavor enum.
     */
    public static final String INSTR_FLAVOR_DESC = "()L" + Utils.dotToSlash(INSTRUMENTATION_FLAVOR_CLASS) + ";";
    /**
     * Descriptors of no-argument getters returning int, boolean, String[] and the session replay
     * provider. Each must equal the target getter's return type, because the descriptor is part of
     * the method's identity in bytecode.
     */
    public static final String INT_DESC = "()I";
    public static final String BOOLEAN_DESC = "()Z";
    public static final String STRING_ARRAY_DESC = "()[Ljava/lang/String;";
    public static final String SR_COMPONENT_PROV_DESC = "()Lcom/dynatrace/android/agent/SessionReplayComponentProvider;";

    private final PresetConfiguration presetConfig;

    public ConfigurationPresetSensorFactory(PresetConfiguration config) {
        presetConfig = config;
    }

    public SensorGroup<MethodSensor> generateConfigurationPresetSensor() {
        // The predicate compares the class name for equality, so only this one class matches and
        // its subclasses do not.
        return new SensorGroupImpl<MethodSensor>(otherClassInfo -> CONFIG_PRESET_CLASS.equals(otherClassInfo.getName()), getMethodList());
    }

    private List<MethodSensor> getMethodList() {
        List<MethodSensor> sensors = new ArrayList<>();
        // The explicit cast gives each lambda its target type. The index argument is ignored,
        // since these getters take no parameters. Each value is read from presetConfig when the
        // transformation runs, not when this list is built.
        sensors.add(new MethodSensorImpl(findGetter("getGraceTime", INT_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.getGraceTime())));
        sensors.add(new MethodSensorImpl(findGetter("getWaitTime", INT_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.getWaitTime())));
        sensors.add(new MethodSensorImpl(findGetter("getApplicationMonitoring", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isApplicationMonitoring())));
        sensors.add(new MethodSensorImpl(findGetter("getActivityMonitoring", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isActivityMonitoring())));
        sensors.add(new MethodSensorImpl(findGetter("getCertificateValidation", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isCertificateValidation())));
        sensors.add(new MethodSensorImpl(findGetter("getSendEmptyActions", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isSendEmptyActions())));
        sensors.add(new MethodSensorImpl(findGetter("getNamePrivacy", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isNamePrivacy())));
        sensors.add(new MethodSensorImpl(findGetter("getCrashReporting", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isCrashReporting())));
        sensors.add(new MethodSensorImpl(findGetter("getWebRequestTiming", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isWebRequestTiming())));
        sensors.add(new MethodSensorImpl(
                findGetter("getMonitoredDomains", STRING_ARRAY_DESC),
                (MethodTransformation) (methodNode, index) ->
                        Utils.replaceGetterInstructions(
                                methodNode,
                                presetConfig.getMonitoredDomains()))
        );
        sensors.add(new MethodSensorImpl(
                findGetter("getMonitoredHttpsDomains", STRING_ARRAY_DESC),
                (MethodTransformation) (methodNode, index) ->
                        Utils.replaceGetterInstructions(
                                methodNode,
                                presetConfig.getMonitoredHttpsDomains()))
        );
        sensors.add(new MethodSensorImpl(findGetter("getHybridApp", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isHybridApp())));
        sensors.add(new MethodSensorImpl(findGetter("getDebugLogLevel", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isDebugLogLevel())));
        sensors.add(new MethodSensorImpl(findGetter("getAutoStart", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isAutoStart())));
        sensors.add(new MethodSensorImpl(findGetter("getUserOptIn", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isUserOptIn())));
        sensors.add(new MethodSensorImpl(findGetter("getStartupLoadBalancing", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isStartupLoadBalancing())));
        // The local flavor enum is translated into the name of the agent's enum constant. The
        // getter is then rewritten to return that constant of the slash-form class.
        sensors.add(new MethodSensorImpl(findGetter("getInstrumentationFlavor", INSTR_FLAVOR_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceEnumGetterInstructions(methodNode, Utils.dotToSlash(INSTRUMENTATION_FLAVOR_CLASS), new InstrumentationFlavorTranslation().apply(presetConfig.getInstrumentationFlavor()))));
        // Checked once while the list is built, so when session replay is disabled the provider
        // getter keeps its original body.
        if (presetConfig.isSessionReplayEnabled()) {
            sensors.add(new MethodSensorImpl(findGetter("getSessionReplayComponentProvider", SR_COMPONENT_PROV_DESC),
                    new SessionReplayComponentProviderSensor()));
        }
        // This getter uses an "is" prefix, unlike the others, and the name must match exactly.
        sensors.add(new MethodSensorImpl(findGetter("isRageTapDetectionEnabled", BOOLEAN_DESC),
                (MethodTransformation) (methodNode, index) -> Utils.replaceGetterInstructions(methodNode, presetConfig.isRageTapDetection())));
        return sensors;
    }

    /**
     * Describes the target getter by name, descriptor and public access, passing null and an empty
     * list as the remaining two arguments.
     */
    private MethodInfo findGetter(String name, String desc) {
        return new MethodInfo(name, desc, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
    }

}

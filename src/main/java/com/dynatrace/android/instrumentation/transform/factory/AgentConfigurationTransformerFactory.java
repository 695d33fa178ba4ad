/*
 * Builds the sub-transformer that rewrites the agent's own configuration classes.
 * generateTransformer assembles three method sensor groups: one for the ConfigurationBuilder
 * constructor, one for ConfigurationFactory.getConfiguration and one built from the preset
 * configuration. It hands them to a DefaultSubTransformer with an empty instruction list, so
 * shouldBeInstrumented lets every class through and only method sensors do the work. The start
 * mode is chosen when the factory sensor is built: a non-null builder configuration selects
 * automatic start, and a null one selects manual start.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationBuilderTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationPresetSensorFactory;
import com.dynatrace.android.instrumentation.sensor.agent.ManualStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;

public class AgentConfigurationTransformerFactory implements TransformerFactory {
    private static final String CONFIG_FACTORY_CLASS = "com.dynatrace.android.agent.conf.ConfigurationFactory";
    private static final String CONFIG_BUILDER_CLASS = "com.dynatrace.android.agent.conf.ConfigurationBuilder";
    private static final String CONFIG_CLASS = "com.dynatrace.android.agent.conf.Configuration";
    private static final String AGENT_MODE_CLASS = "com.dynatrace.android.agent.conf.AgentMode";

    /**
     * Null means manual start; generateConfigurationFactorySensor makes that choice.
     */
    private final AutoStartTransformation.BuilderConfiguration builderConfig;
    private final PresetConfiguration presetConfig;

    public AgentConfigurationTransformerFactory(AutoStartTransformation.BuilderConfiguration builderConfig, PresetConfiguration presetConfig) {
        this.builderConfig = builderConfig;
        this.presetConfig = presetConfig;
    }

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateConfigurationBuilderSensor());
        methodSensors.add(generateConfigurationFactorySensor());
        ConfigurationPresetSensorFactory configurationPresetSensorFactory = new ConfigurationPresetSensorFactory(presetConfig);
        methodSensors.add(configurationPresetSensorFactory.generateConfigurationPresetSensor());
        // Groups are added in the order builder, factory, preset. The empty instruction list means
        // no call sites are rewritten.
        return new DefaultSubTransformer("AgentConfigurationTransformer", new ArrayList<>(), methodSensors, classResolver);
    }

    @Override
    public List<String> mandatoryClasses() {
        // Only the factory, the builder and the preset class are required; Configuration and
        // AgentMode appear solely inside descriptors.
        return Arrays.asList(
                CONFIG_FACTORY_CLASS,
                CONFIG_BUILDER_CLASS,
                "com.dynatrace.android.agent.conf.ConfigurationPreset");
    }

    private SensorGroup<MethodSensor> generateConfigurationFactorySensor() {
        // Describes a public static no-argument method returning Configuration. With the constants
        // above, the descriptor reads ()Lcom/dynatrace/android/agent/conf/Configuration;, the
        // slash form that descriptors use for class names.
        MethodInfo methodInfo = new MethodInfo("getConfiguration", "()L" + Utils.dotToSlash(CONFIG_CLASS) + ";", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, null, new ArrayList<>());
        // The group matches only the exact factory class name, so other classes with a
        // getConfiguration method are untouched.
        return new SensorGroupImpl<>(otherClassInfo -> CONFIG_FACTORY_CLASS.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                builderConfig != null ? new AutoStartTransformation(builderConfig) :
                                        new ManualStartTransformation()
                        )
                });
    }

    private SensorGroup<MethodSensor> generateConfigurationBuilderSensor() {
        // Matches the builder constructor that takes an AgentMode and two Strings and returns
        // void. Access flags of 0 describe a constructor with no public, private or protected
        // modifier.
        MethodInfo methodInfo = new MethodInfo(
                "<init>", "(L" + Utils.dotToSlash(AGENT_MODE_CLASS) + ";Ljava/lang/String;Ljava/lang/String;)V", 0, null,
                new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> CONFIG_BUILDER_CLASS.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(methodInfo, new ConfigurationBuilderTransformation())
                }
        );
    }
}

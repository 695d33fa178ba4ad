/*
 * Feeds resolved components to AgentArtifactVerifier and checks which ones it rejects. The agent
 * at the plugin's own version, the no-op replay agent, and an artifact from another group all
 * pass. The replay agent at 1.0 is refused with a version mismatch message.
 */
package com.dynatrace.tools.android.dependencies;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;

import org.gradle.api.GradleException;
import org.gradle.api.artifacts.result.ResolvedComponentResult;
import org.gradle.api.internal.artifacts.DefaultModuleVersionIdentifier;
import org.junit.jupiter.api.Test;

class AgentArtifactVerifierTest {

    @Test
    void agentVersionsMustMatchThePlugin() {
        AgentArtifactVerifier verifier = new AgentArtifactVerifier();
        // 8.267.1.1005 is the plugin version named in the expected error below.
        assertDoesNotThrow(() -> verifier.accept(component("com.dynatrace.agent", "agent-android", "8.267.1.1005")));
        assertDoesNotThrow(() -> verifier.accept(component("com.dynatrace.agent", "android-replay-agent-noop", "1.0")));
        assertDoesNotThrow(() -> verifier.accept(component("other", "agent-android", "1.0")));
        var e = assertThrows(GradleException.class, () -> verifier.accept(component("com.dynatrace.agent", "android-replay-agent", "1.0")));
        assertEquals("Dynatrace Android Gradle plugin version 8.267.1.1005 and Session Replay version 1.0 are not compatible", e.getMessage());
    }

    private static ResolvedComponentResult component(String group, String name, String version) {
        // Every method on the proxy returns the same identifier, so only calls that return an
        // identifier, such as getModuleVersion, can be made on it.
        return (ResolvedComponentResult) Proxy.newProxyInstance(AgentArtifactVerifierTest.class.getClassLoader(), new Class<?>[]{ResolvedComponentResult.class},
                (self, method, args) -> DefaultModuleVersionIdentifier.newId(group, name, version));
    }
}

/*
 * Unit tests for ConnectWorkerLicenseManager, which drive registerOrValidateWorkerLicense against
 * a mocked LicenseManager handed in through a Supplier. Where broker detection is reached, a
 * mocked BrokerDetector is returned by the static BrokerDetector.create. Each case fixes the
 * deployment scope of the License objects returned for the true-flag and false-flag calls and the
 * detected broker type. It then checks whether validation passes or throws ConnectException, how
 * many calls with each flag were made, and that stop runs exactly once. The final test instead
 * intercepts LicenseManager construction through the Builder to inspect the configs passed to its
 * constructor.
 */
package org.apache.kafka.connect.runtime.licensing;

import io.confluent.license.InvalidLicenseException;
import io.confluent.license.License;
import io.confluent.license.LicenseManager;
import io.confluent.license.kafka.BrokerDetector;
import io.confluent.license.kafka.BrokerType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.connect.errors.ConnectException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * MockitoExtension applies strict stubs, so a stubbing a test never triggers fails that test; the
 * stubs below therefore also assert which calls the manager makes, e.g. the false-flag stubs in
 * the trial tests only pass if that second registration really happens.
 */
@ExtendWith(MockitoExtension.class)
public class ConnectWorkerLicenseManagerTest {
    @Test
    public void testValidCPReturnsWithoutBrokerDetection() {
        // CP license should be accepted without broker detection.
        String licenseStr = "abc";
        LicenseManager mockManager = mock(LicenseManager.class);
        License cpLicense = mock(License.class);
        when(cpLicense.deploymentScope()).thenReturn(License.DeploymentScope.CP);
        // nullable matches null as well as any string, so this stub answers whatever license
        // string the manager passes; the verify calls below then pin the argument to licenseStr.
        when(mockManager.registerOrValidateMultiLicense(nullable(String.class), eq(true))).thenReturn(List.of(cpLicense));

        Supplier<LicenseManager> supplier = () -> mockManager;
        // The Supplier lets the test inject the mock in place of a real LicenseManager; the second
        // argument is null here, while other tests pass an empty or one-entry map.
        ConnectWorkerLicenseManager mgr = new ConnectWorkerLicenseManager(licenseStr, null, supplier);

        assertDoesNotThrow(mgr::registerOrValidateWorkerLicense);

        // Together these two checks show a single validation call with the true flag and no
        // follow-up call with false.
        verify(mockManager, times(1)).registerOrValidateMultiLicense(eq(licenseStr), eq(true));
        verify(mockManager, never()).registerOrValidateMultiLicense(eq(licenseStr), eq(false));
        // stop is expected once per validation run, on success here and on every failure path
        // tested further down.
        verify(mockManager, times(1)).stop();
    }

    @Test
    public void testCPForCCOnConfluentCloudReturns() throws Exception {
        // Broker returned CONFLUENT_CLOUD; CP_FOR_CC should be accepted without a second registration.
        String licenseStr = "abc";
        LicenseManager mockManager = mock(LicenseManager.class);
        License cpForCcLicense = mock(License.class);
        when(cpForCcLicense.deploymentScope()).thenReturn(License.DeploymentScope.CP_FOR_CC);
        when(mockManager.registerOrValidateMultiLicense(nullable(String.class), eq(true))).thenReturn(List.of(cpForCcLicense));

        BrokerDetector mockDetector = mock(BrokerDetector.class);
        // This detected broker type is what lets a CP_FOR_CC result pass;
        // testNoValidLicenseThrowsConnectException shows the same scope failing when
        // CONFLUENT_PLATFORM is reported instead.
        when(mockDetector.determineBrokerType(any(Properties.class))).thenReturn(BrokerType.CONFLUENT_CLOUD);

        Supplier<LicenseManager> supplier = () -> mockManager;
        ConnectWorkerLicenseManager mgr = new ConnectWorkerLicenseManager(licenseStr, Map.of("foo", "bar"), supplier);

        // mockStatic replaces BrokerDetector's static methods only on this thread and only until
        // the try block closes, so create must be stubbed and the call under test made inside it.
        try (MockedStatic<BrokerDetector> mockedStatic = mockStatic(BrokerDetector.class)) {
            mockedStatic.when(BrokerDetector::create).thenReturn(mockDetector);

            assertDoesNotThrow(mgr::registerOrValidateWorkerLicense);

            verify(mockManager, times(1)).registerOrValidateMultiLicense(eq(licenseStr), eq(true));
            verify(mockManager, never()).registerOrValidateMultiLicense(eq(licenseStr), eq(false));
            verify(mockManager, times(1)).stop();
            // A single detection call shows the broker type is consulted once, after the first
            // result was not CP.
            verify(mockDetector, times(1)).determineBrokerType(any(Properties.class));
        }
    }

    @Test
    public void testTrialRegistrationOnPlatformSucceeds() throws Exception {
        // On platform, initial validation returns CP_FOR_CC, so a second registration (req=false) is made and returns CP.
        String licenseStr = "abc";
        LicenseManager mockManager = mock(LicenseManager.class);
        // Initial validation (req=true) returns CP_FOR_CC
        License cpForCcLicense = mock(License.class);
        when(cpForCcLicense.deploymentScope()).thenReturn(License.DeploymentScope.CP_FOR_CC);
        when(mockManager.registerOrValidateMultiLicense(nullable(String.class), eq(true))).thenReturn(List.of(cpForCcLicense));
        // Second registration (req=false) returns CP
        License cpLicense = mock(License.class);
        when(cpLicense.deploymentScope()).thenReturn(License.DeploymentScope.CP);
        // Stubbing each flag separately lets the flag decide which scope comes back: CP_FOR_CC for
        // the first call, CP for the second.
        when(mockManager.registerOrValidateMultiLicense(nullable(String.class), eq(false))).thenReturn(List.of(cpLicense));

        BrokerDetector mockDetector = mock(BrokerDetector.class);
        // Under the platform broker type a CP_FOR_CC result is not accepted, which is what leads
        // to the false-flag call stubbed above.
        when(mockDetector.determineBrokerType(any(Properties.class))).thenReturn(BrokerType.CONFLUENT_PLATFORM);

        Supplier<LicenseManager> supplier = () -> mockManager;
        ConnectWorkerLicenseManager mgr = new ConnectWorkerLicenseManager(licenseStr, Map.of(), supplier);

        try (MockedStatic<BrokerDetector> mockedStatic = mockStatic(BrokerDetector.class)) {
            mockedStatic.when(BrokerDetector::create).thenReturn(mockDetector);

            assertDoesNotThrow(mgr::registerOrValidateWorkerLicense);
            verify(mockManager, times(1)).registerOrValidateMultiLicense(eq(licenseStr), eq(true));
            verify(mockManager, times(1)).registerOrValidateMultiLicense(eq(licenseStr), eq(false));
            verify(mockManager, times(1)).stop();
        }
    }

    @Test
    public void testNoValidLicenseThrowsConnectException() throws Exception {
        // Only CP_FOR_CC from both registrations on platform -> ConnectException
        String licenseStr = "abc";
        LicenseManager mockManager = mock(LicenseManager.class);
        License cpForCcLicense = mock(License.class);
        when(cpForCcLicense.deploymentScope()).thenReturn(License.DeploymentScope.CP_FOR_CC);
        when(mockManager.registerOrValidateMultiLicense(nullable(String.class), eq(true))).thenReturn(List.of(cpForCcLicense));
        // Both flags return CP_FOR_CC, so neither result is usable under the platform broker type
        // and the manager has no further registration to try.
        when(mockManager.registerOrValidateMultiLicense(nullable(String.class), eq(false)))
            .thenReturn(List.of(cpForCcLicense));

        BrokerDetector mockDetector = mock(BrokerDetector.class);
        when(mockDetector.determineBrokerType(any(Properties.class))).thenReturn(BrokerType.CONFLUENT_PLATFORM);

        Supplier<LicenseManager> supplier = () -> mockManager;
        ConnectWorkerLicenseManager mgr = new ConnectWorkerLicenseManager(licenseStr, null, supplier);

        try (MockedStatic<BrokerDetector> mockedStatic = mockStatic(BrokerDetector.class)) {
            mockedStatic.when(BrokerDetector::create).thenReturn(mockDetector);

            ConnectException ex = assertThrows(ConnectException.class, mgr::registerOrValidateWorkerLicense);
            // Initial (req=true) registration attempted
            verify(mockManager, times(1)).registerOrValidateMultiLicense(eq(licenseStr), eq(true));
            // Second (req=false) registration attempted
            verify(mockManager, times(1)).registerOrValidateMultiLicense(eq(licenseStr), eq(false));
            // stop still runs once although the call ends in ConnectException.
            verify(mockManager, times(1)).stop();
        }
    }

    @Test
    public void testInvalidLicenseExceptionWrapped() {
        // The initial registration throws InvalidLicenseException -> ConnectException wrapping
        String licenseStr = "abc";
        LicenseManager mockManager = mock(LicenseManager.class);
        // Stub both req=true and req=false to throw, also when null is passed as the license string
        when(mockManager.registerOrValidateMultiLicense(nullable(String.class), anyBoolean()))
            .thenThrow(new InvalidLicenseException("bad license"));

        BrokerDetector mockDetector = mock(BrokerDetector.class);
        // Detection is stubbed and strict stubs require it to be used, so the test expects broker
        // detection to happen before the failure surfaces; since the false-flag call throws too,
        // the trial attempt also fails.
        when(mockDetector.determineBrokerType(any(Properties.class))).thenReturn(BrokerType.CONFLUENT_PLATFORM);

        Supplier<LicenseManager> supplier = () -> mockManager;
        ConnectWorkerLicenseManager mgr = new ConnectWorkerLicenseManager(licenseStr, null, supplier);
        try (MockedStatic<BrokerDetector> mockedStatic = mockStatic(BrokerDetector.class)) {
            mockedStatic.when(BrokerDetector::create).thenReturn(mockDetector);

            ConnectException ex = assertThrows(ConnectException.class, mgr::registerOrValidateWorkerLicense);
            // The exact message and the cause type together separate this wrapping from the
            // generic one checked in testUnexpectedExceptionWrapped.
            assertEquals("Error validating license", ex.getMessage());
            assertTrue(ex.getCause() instanceof InvalidLicenseException);
            verify(mockManager, times(1)).stop();
        }
    }

    @Test
    public void testUnexpectedExceptionWrapped() {
        // Any other exception should be wrapped with a "Unexpected exception" message
        String licenseStr = "abc";
        LicenseManager mockManager = mock(LicenseManager.class);
        // Inject a runtime failure to simulate unexpected path
        when(mockManager.registerOrValidateMultiLicense(nullable(String.class), anyBoolean())).thenThrow(new RuntimeException("boom"));

        Supplier<LicenseManager> supplier = () -> mockManager;
        ConnectWorkerLicenseManager mgr = new ConnectWorkerLicenseManager(licenseStr, null, supplier);

        // A RuntimeException gets the generic message rather than the one used for
        // InvalidLicenseException, so the manager must tell the two failure kinds apart when
        // wrapping.
        ConnectException ex = assertThrows(ConnectException.class, mgr::registerOrValidateWorkerLicense);
        assertEquals("Unexpected exception while validating license", ex.getMessage());
        verify(mockManager, times(1)).stop();
    }

    @Test
    public void testTrialGeneratedWhenInitialValidationFailsOnPlatform() throws Exception {
        // On Confluent Platform, if initial validation throws, the code generates a trial (req=false)
        String licenseStr = "abc";
        LicenseManager mockManager = mock(LicenseManager.class);

        // Initial validation (req=true) throws
        when(mockManager.registerOrValidateMultiLicense(nullable(String.class), eq(true)))
                .thenThrow(new InvalidLicenseException("bad license"));

        // Generated trial (req=false) returns a CP license
        License cpTrial = mock(License.class);
        when(cpTrial.deploymentScope()).thenReturn(License.DeploymentScope.CP);
        // The trial result has to be CP for the platform case to pass; a CP_FOR_CC trial would end
        // as in testNoValidLicenseThrowsConnectException.
        when(mockManager.registerOrValidateMultiLicense(nullable(String.class), eq(false))).thenReturn(List.of(cpTrial));

        BrokerDetector mockDetector = mock(BrokerDetector.class);
        when(mockDetector.determineBrokerType(any(Properties.class))).thenReturn(BrokerType.CONFLUENT_PLATFORM);

        Supplier<LicenseManager> supplier = () -> mockManager;
        ConnectWorkerLicenseManager mgr = new ConnectWorkerLicenseManager(licenseStr, Map.of(), supplier);

        try (MockedStatic<BrokerDetector> mockedStatic = mockStatic(BrokerDetector.class)) {
            mockedStatic.when(BrokerDetector::create).thenReturn(mockDetector);

            assertDoesNotThrow(mgr::registerOrValidateWorkerLicense);

            verify(mockManager, times(1)).registerOrValidateMultiLicense(eq(licenseStr), eq(true));
            verify(mockManager, times(1)).registerOrValidateMultiLicense(eq(licenseStr), eq(false));
            verify(mockManager, times(1)).stop();
            // Detection still happens once even though the first call threw instead of returning a
            // license.
            verify(mockDetector, times(1)).determineBrokerType(any(Properties.class));
        }
    }

    @Test
    public void testBuilderStripsReplicationFactorAndSetsDefaultClientId() {
        // Given builder inputs that include replication.factor in producer and broker detector configs
        Map<String, Object> producerProps = new HashMap<>();
        producerProps.put("bootstrap.servers", "localhost:9092");
        // Both source maps carry replication.factor, 3 here and 1 for the detector, so its removal
        // can be observed on each config path.
        producerProps.put("replication.factor", 3);
        Map<String, Object> detectorProps = new HashMap<>();
        detectorProps.put("bootstrap.servers", "localhost:9092");
        detectorProps.put("replication.factor", 1);

        // Build manager via Builder with a fixed clientId and a specific topic
        ConnectWorkerLicenseManager.Builder builder = ConnectWorkerLicenseManager.create()
            .useTopicName("_my_license_topic")
            .useProducerConfig(producerProps)
            .useBrokerDetectorConsumerConfig(detectorProps)
            .useDefaultClientId("my-client");

        // The construction callback can only hand its Context out through a holder like this; set
        // overwrites, so if more than one LicenseManager were built, only the last context would
        // be kept.
        AtomicReference<MockedConstruction.Context> ctxRef = new AtomicReference<>();

        // Capture constructor args using MockedConstruction
        try (MockedConstruction<LicenseManager> mocked = mockConstruction(
                LicenseManager.class,
                (mock, context) -> {
                    ctxRef.set(context);
                    // Ensure the manager immediately returns CP so init succeeds
                    License cpLicense = mock(License.class);
                    when(cpLicense.deploymentScope()).thenReturn(License.DeploymentScope.CP);
                    // Without this stub the mock would return Mockito's default empty list,
                    // leaving no license for the manager to accept.
                    when(mock.registerOrValidateMultiLicense(nullable(String.class), eq(true))).thenReturn(List.of(cpLicense));
                }
        )) {
            ConnectWorkerLicenseManager mgr = builder.build();

            // Force initialization by invoking a method that lazy-initializes the LicenseManager
            assertDoesNotThrow(mgr::registerOrValidateWorkerLicense);

            MockedConstruction.Context ctx = ctxRef.get();
            // A null context would mean no LicenseManager was constructed while interception was
            // active.
            assertNotNull(ctx);
            // arguments returns the actual constructor argument values in declaration order, which
            // the index-based reads below depend on.
            List<?> args = ctx.arguments();
            // Signature: (topicName, producerClientConfig, consumerConfig, adminConfig)
            assertEquals(4, args.size());

            String topicName = (String) args.get(0);
            // The unchecked casts rely on the argument order noted above; a reordered constructor
            // would make them throw ClassCastException or compare the wrong map.
            @SuppressWarnings("unchecked")
            Map<String, Object> ctorProducer = (Map<String, Object>) args.get(1);
            @SuppressWarnings("unchecked")
            Map<String, Object> ctorConsumer = (Map<String, Object>) args.get(2);
            // The admin config is never given to the builder directly, yet it is held to the same
            // replication.factor and client.id rules as the other two.
            @SuppressWarnings("unchecked")
            Map<String, Object> ctorAdmin = (Map<String, Object>) args.get(3);

            // Topic name matches
            assertEquals("_my_license_topic", topicName);

            // replication.factor should be stripped from all configs
            assertFalse(ctorProducer.containsKey("replication.factor"));
            assertFalse(ctorConsumer.containsKey("replication.factor"));
            assertFalse(ctorAdmin.containsKey("replication.factor"));

            // client.id defaults should be set to provided defaultClientId
            assertEquals("my-client", ctorProducer.get(CommonClientConfigs.CLIENT_ID_CONFIG));
            assertEquals("my-client", ctorConsumer.get(CommonClientConfigs.CLIENT_ID_CONFIG));
            assertEquals("my-client", ctorAdmin.get(CommonClientConfigs.CLIENT_ID_CONFIG));
        }
    }
}

/*
 * Tests an authorizer that reads config keys made of a principal prefix plus a CN, each holding a
 * comma list of {topic=access} entries, and grants topic operations by those entries. The helpers
 * build a map from alternating keys and values, configure the shared instance, then call the
 * session-based authorize with a built session, legacy operation and resource. One test loads the
 * broker's properties file and goes through KafkaConfig, so the batch Authorizer interface is
 * checked. The rest cover entry parsing, rejected config, prefix matching, access-to-operation
 * mapping and non-topic resources.
 */
package com.syratec.messaging.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kafka.network.RequestChannel;
import kafka.security.auth.Operation;
import kafka.security.auth.Resource;
import kafka.security.authorizer.AuthorizerUtils;
import kafka.server.KafkaConfig;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.Action;
import org.apache.kafka.server.authorizer.AuthorizationResult;
import org.apache.kafka.server.authorizer.Authorizer;
import org.junit.Test;

public class IGKafkaAuthorizerTest {

  /**
   * JUnit 4 makes a new test-class instance per test method, so each test configures its own
   * authorizer.
   */
  private final IGKafkaAuthorizer authorizer = new IGKafkaAuthorizer();

  /**
   * Arguments alternate key, value; an odd count makes the last key read past the array and throw
   * ArrayIndexOutOfBoundsException.
   */
  private void configure(String... keysAndValues) {
    Map<String, Object> config = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      config.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    authorizer.configure(config);
  }

  private static RequestChannel.Session session(String cn) {
    // Session's constructor reads the principal's name, so a null principal is given by an override.
    return new RequestChannel.Session(
        new KafkaPrincipal(KafkaPrincipal.USER_TYPE, String.valueOf(cn)), InetAddress.getLoopbackAddress()) {
      @Override
      public KafkaPrincipal principal() {
        // String.valueOf(null) gives "null", so the constructor still gets a name, while callers
        // asking for the principal see null.
        return cn == null ? null : super.principal();
      }
    };
  }

  /**
   * Operation and resource type are legacy names such as "Read" or "Topic", parsed by their
   * fromString methods.
   */
  private boolean allowed(String cn, String operation, String resourceType, String name) {
    return authorizer.authorize(session(cn),
        Operation.fromString(operation), new Resource(kafka.security.auth.ResourceType.fromString(resourceType), name));
  }

  private boolean allowed(String cn, String operation, String topic) {
    return allowed(cn, operation, "Topic", topic);
  }

  /**
   * A literal topic pattern with reference count 1, logged whether allowed or denied.
   */
  private static Action topicAction(AclOperation operation, String topic) {
    return new Action(operation, new ResourcePattern(ResourceType.TOPIC, topic, PatternType.LITERAL), 1, true, true);
  }

  @Test
  public void brokerConfiguresAndAuthorizesThroughThePlugin() throws Exception {
    Properties props = new Properties();
    // The path is relative, so this test needs the working directory to be the project root.
    try (FileInputStream in = new FileInputStream("config/server.properties")) {
      props.load(in);
    }
    // As the broker does: the authorizer named in its config, configured with all of that config.
    KafkaConfig config = KafkaConfig.fromProps(props);
    Authorizer broker = config.authorizer().get();
    broker.configure(config.originals());
    // These results hold only if the file grants vcm write on sandbox-1 and read without write on
    // tt-1; one result is returned per action, in order.
    assertEquals(Arrays.asList(AuthorizationResult.ALLOWED, AuthorizationResult.DENIED, AuthorizationResult.ALLOWED),
        broker.authorize(AuthorizerUtils.sessionToRequestContext(session("vcm")), Arrays.asList(
            topicAction(AclOperation.WRITE, "sandbox-1"), topicAction(AclOperation.WRITE, "tt-1"),
            topicAction(AclOperation.READ, "tt-1"))));
  }

  @Test
  public void configureAcceptsBlanksAndSkipsInvalidEntriesAndOtherProperties() {
    // Spaces around braces and "=" are accepted, "{b:write}" is skipped for its colon, and keys
    // without the prefix are ignored, so "other" gains nothing.
    configure(IGKafkaAuthorizer.PROP_PRINCIPAL_PREFIX + "vcm", " { a = read } ,{b:write},{c=write}",
        "zookeeper.connect", "localhost:2181",
        "principal.other", "{a=read}");
    assertTrue(allowed("vcm", "Read", "a-1"));
    assertFalse(allowed("vcm", "Write", "b-1"));
    assertTrue(allowed("vcm", "Write", "c-1"));
    assertFalse(allowed("other", "Read", "a-1"));
  }

  @Test
  public void configureRejectsMissingConfigAndPrincipalWithoutValidEntries() {
    ConfigException empty = assertThrows(ConfigException.class, () -> authorizer.configure(Collections.emptyMap()));
    // The message ends with a usage hint showing the expected key and value form.
    assertTrue(empty.getMessage().endsWith(IGKafkaAuthorizer.PROP_PRINCIPAL_PREFIX + "<CN>={<topic>=read}"));
    // A null map is reported as a ConfigException too.
    assertThrows(ConfigException.class, () -> authorizer.configure(null));
    assertThrows(ConfigException.class,
        () -> configure(IGKafkaAuthorizer.PROP_PRINCIPAL_PREFIX + "vcm", "{tt:read},tt=read"));
  }

  @Test
  public void topicsMatchByPrefix() {
    configure(IGKafkaAuthorizer.PROP_PRINCIPAL_PREFIX + "vcm", "{sandbox=readwrite}");
    assertTrue(allowed("vcm", "Read", "sandbox"));
    // The configured name must start the topic name; appearing later does not match.
    assertFalse(allowed("vcm", "Read", "my-sandbox"));
  }

  @Test
  public void aclOperationDecidesWhichTopicOperationsAreAllowed() {
    // Access words are case-insensitive, as "READWRITE" shows.
    configure(IGKafkaAuthorizer.PROP_PRINCIPAL_PREFIX + "vcm", "{r=read},{w=write},{rw=readwrite},{up=READWRITE}");
    String[] operations = {"Read", "Describe", "Write", "Create", "Delete"};
    // Each row is a topic, then the expected result for each operation in order: read gives Read
    // and Describe, write gives Describe, Write and Create, readwrite both, and none gives Delete.
    Object[][] expected = {
        {"r-1", true, true, false, false, false},
        {"w-1", false, true, true, true, false},
        {"rw-1", true, true, true, true, false},
        {"up-1", true, true, true, true, false}};
    for (Object[] row : expected) {
      for (int i = 0; i < operations.length; i++) {
        assertEquals(row[0] + " " + operations[i], row[i + 1], allowed("vcm", operations[i], (String) row[0]));
      }
    }
  }

  @Test
  public void nonTopicResourcesAreAllowedAndUnknownOrNullPrincipalsDenied() {
    configure(IGKafkaAuthorizer.PROP_PRINCIPAL_PREFIX + "vcm", "{tt=read}");
    // Resources other than topics are allowed whoever asks, even an unconfigured principal.
    assertTrue(allowed("nobody", "Read", "Group", "g1"));
    assertTrue(allowed("nobody", "ClusterAction", "Cluster", "kafka-cluster"));
    assertFalse(allowed("nobody", "Read", "tt-1"));
    // A null principal is denied rather than causing an exception.
    assertFalse(allowed(null, "Read", "tt-1"));
  }
}

package com.syratec.messaging.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kafka.network.RequestChannel;
import kafka.security.auth.Acl;
import kafka.security.auth.Authorizer;
import kafka.security.auth.Operation;
import kafka.security.auth.Resource;
import kafka.security.auth.ResourceType;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.log4j.Logger;

/**
 * Configure ACLs in kafka server.properties as follows:
 *
 *  com.syratec.messaging.security.IGKafkaAuthorizer.principal.<CN>={<topic>=read},{<topic2>=read},{<...>}
 *  e.g.  com.syratec.messaging.security.IGKafkaAuthorizer.principal.vcm={tt=read},{sandbox=readwrite}
 *
 *  authorizer.class.name=com.syratec.messaging.security.IGKafkaAuthorizer
 */
public class IGKafkaAuthorizer implements Authorizer {

  private static final Logger LOGGER = Logger.getLogger(IGKafkaAuthorizer.class);

  Map<String, Set<String>> mapCNToAuthorizedTopics = new HashMap<>();
  private static final String MATCH_FOUND = "Match found";
  private static final String MATCH_NOT_FOUND = "No match";

  public static final String ALTER = "Alter";
  public static final String CLUSTER_ACTION = "ClusterAction";
  public static final String CREATE = "Create";
  public static final String DELETE = "Delete";
  public static final String DESCRIBE = "Describe";
  public static final String READ = "Read";
  public static final String WRITE = "Write";
  public static final String READWRITE = "ReadWrite";
  public static final String CLUSTER = "Cluster";
  public static final String TOPIC = "Topic";
  public static final String GROUP = "Group";

  public static final String PROP_PRINCIPAL_PREFIX = "com.syratec.messaging.security.IGKafkaAuthorizer.principal.";

  public static final Pattern pattern = Pattern.compile("\\{([\\S]+)=([\\S]+)\\}");

  @Override
  public void configure(Map<String, ?> config) {
    if (config != null && !config.isEmpty()) {
      for ( Map.Entry<String, ?> entry : config.entrySet() ) {
        String prop = entry.getKey().trim();

        // Search for IGKafkaAuthorizer ACL properties,
        // i.e. prop prefix = "com.syratec.messaging.security.IGKafkaAuthorizer.principal."
        // e.g.  com.syratec.messaging.security.IGKafkaAuthorizer.principal.vcm={tt=read},{sandbox=readwrite},{zzztop=write}
        //       com.syratec.messaging.security.IGKafkaAuthorizer.principal.elastic={elasticsearch=read}, {elasticsearch-deadletter=read}
        if (!prop.startsWith(PROP_PRINCIPAL_PREFIX)) {
          continue;
        }

        String propValue = (String) entry.getValue();
        LOGGER.debug("IGKafkaAuthorizer configuration:  key= " + prop + ", val= " + propValue);

        // Extract the CN (Common Name) from the property key.
        Set<String> topicPrefixSet = new HashSet<String>();
        String CN = prop.substring(PROP_PRINCIPAL_PREFIX.length());
        if (CN.isEmpty()) {
          LOGGER.warn("No principal name specified for ACL");
          continue;
        }

        // Construct the set of topic prefixes that each CN is authorized to access.
        // User specifies a comma separated list of authorized topics in the following format:
        //       {<topic>=<read/write/readwrite>},{<topic>=<read/write/readwrite>},...
        //       e.g.  {topic1=read},{topic2=write},{zzztop=readwrite}
        // Whitespace is removed and each entry is validated against the pattern.
        for (String topicPair : propValue.split(",")) {
          topicPair = topicPair.replaceAll("\\s+","");
          Matcher matcher = pattern.matcher(topicPair);
          if ( ! matcher.matches() ) {
            LOGGER.warn("Invalid ACL: " + topicPair);
          } else {
            topicPrefixSet.add(topicPair);
          }
        }

        // Configure HashMap with entry to allow current CN to access its authorized topics.
        if (!topicPrefixSet.isEmpty()) {
          mapCNToAuthorizedTopics.put(CN, topicPrefixSet);
          LOGGER.info("IGKafkaAuthorizer configuration:  CN= " + CN + ", authorized topic prefixes= " + propValue);
        } else {
          throw new ConfigException("CN has no configured topics");
        }

      } /* end of for loop on configured PROP_PRINCIPAL_PREFIX */

    } else {
      throw new ConfigException(
          "No configured CN providers.  Did you configure ACLs in kafka server.properties?  Example:  "
              + PROP_PRINCIPAL_PREFIX + "<CN>={<topic>=read}");
    }

  }

  @Override
  public boolean authorize(RequestChannel.Session session, Operation operation, Resource resource) {
    LOGGER.debug("IGKafkaAuthorizer session: " + session);
    if (!resource.resourceType().name().equals(ResourceType.fromString(TOPIC).name())) {
      return true;
    }

    KafkaPrincipal principal = session.principal();
    if (null == principal) {
      LOGGER.debug("Access denied for null principal");
      return false;
    }

    String CN = principal.getName();
    String operationName = operation.name();
    String topicName = resource.name();

    boolean bAuthorized = false;
    Set<String> authorizedTopicsForCN = mapCNToAuthorizedTopics.get(CN);

    LOGGER.debug("IGKafkaAuthorizer topicName=" + topicName + ", operationName=" + operationName);

    if (authorizedTopicsForCN != null) {
      // Check supplied topicName against the list of configured authorized topics for the given CN.
      // Topics are matched by prefix.
      for (String authorizedTopic : authorizedTopicsForCN) {

        // matcher will contain two groups.  Group 1 contains topic prefix.  Group 2 contains operation such as "Read".
        Matcher matcher = pattern.matcher(authorizedTopic);
        matcher.find();
        LOGGER.debug("IGKafkaAuthorizer checking match for ACL: " + matcher.group());
        String aclTopicPrefix = matcher.group(1);
        String aclOperName = matcher.group(2);

        if (topicName.startsWith(aclTopicPrefix)) {
          // Describe is allowed for any configured ACL on a matching topic prefix.
          if (operationName.equals(DESCRIBE)) {
            bAuthorized = true;
          } else if (operationName.equals(WRITE) || operationName.equals(CREATE)) {
            // Verify produce allowed for current topicName.
            if (WRITE.equalsIgnoreCase(aclOperName) || READWRITE.equalsIgnoreCase(aclOperName)) {
              bAuthorized = true;
            }
          } else if (operationName.equals(READ)) {
            // Verify consume allowed for current topicName.
            if (READ.equalsIgnoreCase(aclOperName) || READWRITE.equalsIgnoreCase(aclOperName)) {
              bAuthorized = true;
            }
          }
        }

        if (bAuthorized) {
          LOGGER.debug(MATCH_FOUND);
          break;
        }
        LOGGER.debug(MATCH_NOT_FOUND);
      }
    }

    StringBuilder sbuf = new StringBuilder("Access ");
    sbuf.append( bAuthorized ? "allowed" : "denied");
    sbuf.append(" for principal: ").append(CN);
    sbuf.append(", operation: ").append(operation);
    sbuf.append(", resource: ").append(resource);
    sbuf.append(", host: ").append(session.clientAddress().getHostAddress());

    if (bAuthorized)
      LOGGER.debug(sbuf.toString());
    else
      LOGGER.warn(sbuf.toString());

    return bAuthorized;
  }

  @Override
  public void close() {

  }

  @Override
  public void addAcls(scala.collection.immutable.Set<Acl> acls, Resource resource) {

  }

  @Override
  public boolean removeAcls(Resource resource) {
    return false;
  }

  @Override
  public boolean removeAcls(scala.collection.immutable.Set<Acl> aclsToBeRemoved, Resource resource) {
    return false;
  }

  @Override
  public scala.collection.immutable.Set<Acl> getAcls(Resource resource) {
    return new scala.collection.immutable.HashSet();
  }

  @Override
  public scala.collection.immutable.Map<Resource, scala.collection.immutable.Set<Acl>> getAcls() {
    return new scala.collection.immutable.HashMap();
  }

  public scala.collection.immutable.Map<Resource, scala.collection.immutable.Set<Acl>> getAcls(KafkaPrincipal principal) {
    return new scala.collection.immutable.HashMap();
  }

}

// Stand-in for the scripting shell that hosts the command library: it does the host's part only.
// Open it with the README's start command, then type Java calls at the jshell prompt, e.g.
//   run(() -> wsm.beginRepositorySession())
// Settings (system properties, given with -R-D<name>=<value> to jshell):
//   wsm.context           current context, default /weblogic/base_domain
//   wsm.keystore          JKS keystore file, default target/standin/default-keystore.jks
//   wsm.keystore.password keystore password, default changeit
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.Callable;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import oracle.wsm.cli.CommandLineException;
import oracle.wsm.cli.RepositoryCommands;
import oracle.wsm.cli.client.MigrationCommandClient;
import oracle.wsm.standin.EffectivePolicyProcessor;
import oracle.wsm.standin.InMemoryDocumentManager;
import oracle.wsm.standin.JKSKeystore;
import oracle.wsm.standin.PolicyAccessorConfig;

InMemoryDocumentManager repository = new InMemoryDocumentManager();
MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
PolicyAccessorConfig.register(mbeanServer);
mbeanServer.registerMBean(new JKSKeystore(
    new File(System.getProperty("wsm.keystore", "target/standin/default-keystore.jks")),
    System.getProperty("wsm.keystore.password", "changeit").toCharArray()),
    new ObjectName(JKSKeystore.OBJECT_NAME));

RepositoryCommands wsm = new RepositoryCommands(repository);
wsm.setMBeanServerConnection(mbeanServer);
wsm.setCurrentContext(System.getProperty("wsm.context", "/weblogic/base_domain"));
MigrationCommandClient migration = new MigrationCommandClient();
EffectivePolicyProcessor iap = new EffectivePolicyProcessor(repository);

/** Runs one command and prints its messages, or the messages of the CommandLineException it throws. */
void run(Callable<?> command) throws Exception {
  try {
    Object result = command.call();
    if (result instanceof List) {
      for (Object message : (List<?>) result) {
        System.out.println(message);
      }
    } else if (result != null) {
      System.out.println(result);
    }
  } catch (CommandLineException e) {
    for (String message : e.getMessages()) {
      System.out.println(message);
    }
  }
}

System.out.println("Ready: wsm (RepositoryCommands), migration (MigrationCommandClient), iap (EffectivePolicyProcessor), repository. Try run(() -> wsm.beginRepositorySession())");

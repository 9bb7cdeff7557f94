// Launcher of the stand-ins for the servers the app talks to (they are stand-ins, not the real hosts):
// the provisioning and image server, the VoIP switch, the top-up server, the mobile-money gateway and
// the recharge-report server. It starts them on 127.0.0.1, points the provisioning answer at the others,
// seeds a demo account and prints what listens where.
//   javac -d /tmp/stubs $(find stubs/java -name '*.java') && java -cp /tmp/stubs stubs.StandIns
// Ports: provisioning 7070 (HTTP), switch 7060 (UDP), top-up 7080, money 7090, report 7075; the
// arguments "name=port" change one (e.g. switch=0 for any free port).
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandIns {

    public final VoipSwitch voipSwitch;
    public final ProvisioningServer provisioning;
    public final TopUpServer topUp;
    public final MoneyGateway money;
    public final ReportServer report;

    private StandIns(Map<String, Integer> ports) {
        List<Runnable> undo = new ArrayList<>();
        try {
            voipSwitch = VoipSwitch.start(ports.getOrDefault("switch", VoipSwitch.DEFAULT_PORT));
            undo.add(voipSwitch::stop);
            topUp = TopUpServer.start(ports.getOrDefault("topup", 7080));
            undo.add(topUp::stop);
            money = MoneyGateway.start(ports.getOrDefault("money", MoneyGateway.DEFAULT_PORT));
            undo.add(money::stop);
            report = ReportServer.start(ports.getOrDefault("report", ReportServer.DEFAULT_PORT));
            undo.add(report::stop);
            provisioning = ProvisioningServer.start(ports.getOrDefault("provisioning", ProvisioningServer.DEFAULT_PORT),
                    voipSwitch.port(), topUp.port(), money.port());
        } catch (RuntimeException e) {
            undo.forEach(Runnable::run);
            throw e;
        }
    }

    /** Starts every stand-in on its default port (see the file's head comment). */
    public static StandIns start() {
        return start(new LinkedHashMap<>());
    }

    /** Starts every stand-in; ports maps "provisioning", "switch", "topup", "money", "report" to a port (0 = any). */
    public static StandIns start(Map<String, Integer> ports) {
        StandIns s = new StandIns(ports);
        s.seedDemo();
        return s;
    }

    /** The port of a started stand-in ("provisioning", "switch", "topup", "money", "report"), 0 if none. */
    public int portOf(String name) {
        if (name.equals("switch")) return voipSwitch.port();
        if (name.equals("provisioning")) return provisioning.port();
        if (name.equals("topup")) return topUp.port();
        if (name.equals("money")) return money.port();
        return name.equals("report") ? report.port() : 0;
    }

    public void stop() {
        provisioning.stop();
        topUp.stop();
        money.stop();
        report.stop();
        voipSwitch.stop();
    }

    /** The demo data: accounts, rates and a PIN card. */
    private void seedDemo() {
        VoipSwitch s = voipSwitch;
        // the same user names and passwords as the top-up and report stand-ins' data
        s.addAccount("1001", "1234", "+4790012345", "12.50", "USD");
        // a second account the switch answers for itself, so the demo account has someone to call and write to
        s.addAccount("1002", "abcd", "+4790067890", "5.00", "USD");
        s.setAnswerMode("1002", VoipSwitch.AnswerMode.ANSWER, 2000L);
        s.publishPresence("1002", "available", "Happy to talk");
        s.setRate("47", "0.02");
        s.setRate("1", "0.01");
        s.setRate("44", "0.03");
        s.setRate("", "0.10");
        s.addPinCard("1234567890", "4321", "10.00", "USD");
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("provisioning  http://127.0.0.1:").append(provisioning.port()).append("/provision?op=87025")
                .append("   (setting provisioning_server = 127.0.0.1:").append(provisioning.port()).append(")\n");
        sb.append("operator icon ").append(provisioning.imageDownloadUrl()).append("S<op>_<icon file>\n");
        sb.append("VoIP switch   udp://127.0.0.1:").append(voipSwitch.port()).append('\n');
        for (String name : new String[] {"topup", "money", "report"}) {
            sb.append(String.format("%-13s 127.0.0.1:", name)).append(portOf(name)).append('\n');
        }
        sb.append("demo account  user 1001, password 1234, phone +4790012345, balance 12.50 USD\n");
        sb.append("              (account 1002 / +4790067890: the switch answers its calls after 2 s)\n");
        sb.append("PIN card      1234567890, password 4321, 10.00 USD\n");
        sb.append("operators     87025 Demo Operator (PIN signup), 87030 Sample Telecom (SMS signup)\n");
        return sb.toString();
    }

    public static void main(String[] args) throws InterruptedException {
        Map<String, Integer> ports = new LinkedHashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) ports.put(a.substring(0, eq), Integer.parseInt(a.substring(eq + 1)));
        }
        StandIns s = start(ports);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.print(s.describe());
        System.out.println("stand-ins running; Ctrl-C stops them");
        Thread.currentThread().join();
    }
}

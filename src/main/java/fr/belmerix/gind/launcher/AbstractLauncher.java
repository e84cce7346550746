/*
 * Base of a console program. run loads the settings, starts the subclass's runner, then reads
 * commands from standard input until quit or end of input, and stops the runner on the way out.
 */
package fr.belmerix.gind.launcher;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public abstract class AbstractLauncher {

    public abstract String getInfo();

    public abstract String getName();

    public abstract String getPromptName();

    public abstract void startRunner(Configuration conf) throws Exception;

    public abstract void stopRunner() throws Exception;

    // Starts with the settings file given as first argument (else the shipped one), then serves the prompt until quit
    public void run(String[] args) throws Exception {
        // The runner is started outside the try, so stopRunner is only called once startRunner has
        // returned.
        startRunner(new Configuration(args.length > 0 ? new FileInputStream(args[0])
                : getClass().getResourceAsStream("/config.properties")));
        try {
            System.out.println(getInfo());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            while (true) {
                System.out.print(getPromptName() + "> ");
                System.out.flush();
                String line = in.readLine();
                // End of input counts as quit. Commands are matched after trimming and are case
                // sensitive.
                if (line == null || line.trim().equals("quit")) {
                    break;
                } else if (line.trim().equals("info")) {
                    System.out.println(getInfo());
                } else {
                    System.out.println("Commands: info (shows " + getName() + "), quit (stops it)");
                }
            }
        } finally {
            stopRunner();
        }
    }
}

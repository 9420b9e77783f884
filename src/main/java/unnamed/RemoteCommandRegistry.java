package unnamed;

import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommand;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remote commands by key. One command may stand under several keys.
 */
public final class RemoteCommandRegistry {

    private final Map<String, IkarusRemoteCommand> commands = new LinkedHashMap<>();

    public synchronized void add(String key, IkarusRemoteCommand command) {
        commands.put(key, command);
    }

    /**
     * @return the command added under key, or null if there is none.
     */
    public synchronized IkarusRemoteCommand find(String key, boolean caseInsensitive) {
        IkarusRemoteCommand command = commands.get(key);
        if (command != null || !caseInsensitive)
            return command;

        for (Map.Entry<String, IkarusRemoteCommand> entry : commands.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key))
                return entry.getValue();
        }
        return null;
    }

    public synchronized void removeCommands(Class<? extends IkarusRemoteCommand> commandClass) {
        commands.values().removeIf(command -> command.getClass() == commandClass);
    }
}

// Stand-in for the Bukkit API's BukkitScheduler: tasks run on server ticks, one thread; "async"
// tasks run on the tick loop too.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextTick;
        boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long delay, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public long getCurrentTick() { return currentTick; }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(nextId++, plugin, task, delay, period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period);
    }

    public void cancelTasks(Plugin plugin) { tasks.removeIf(t -> t.plugin == plugin); }

    /** Advances one tick and runs, in scheduling order, every task that is due. */
    public void tick() {
        // Bukkit's scheduler interface has no tick method; here scheduled time advances only when
        // a caller invokes tick, not on its own.
        currentTick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.nextTick > currentTick) continue;
            if (t.period > 0) t.nextTick = currentTick + t.period;
            else tasks.remove(t);
            try {
                t.runnable.run();
            } catch (RuntimeException e) {
                t.plugin.getLogger().log(java.util.logging.Level.SEVERE, "Task " + t.id + " failed", e);
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }
}

// Заглушка API сервера Paper
package org.bukkit.scheduler;

public interface BukkitTask {
}

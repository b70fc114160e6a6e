// Заглушка API сервера Paper
package org.bukkit;

import java.io.File;

public interface World {
    String getName();

    File getWorldFolder();
}

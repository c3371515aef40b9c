package health.novamap.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Answers the launcher's dialogs in the tests, as a user would. */
final class Dialogs {
    private Dialogs() {
    }

    /**
     * Presses the named button of the next window that shows it, from a background thread.
     *
     * @return the texts of that window; cancel it to stop waiting
     */
    static CompletableFuture<String> press(String buttonText) {
        return answer(buttonText, AbstractButton::doClick);
    }

    /** Presses Enter in the next window that shows the named button, as the key would reach it. */
    static CompletableFuture<String> pressEnter(String buttonText) {
        return answer(buttonText, button -> {
            SwingUtilities.processKeyBindings(new KeyEvent(button, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            SwingUtilities.processKeyBindings(new KeyEvent(button, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
    }

    private static CompletableFuture<String> answer(String buttonText, Consumer<AbstractButton> action) {
        CompletableFuture<String> texts = new CompletableFuture<>();
        Thread presser = new Thread(() -> {
            while (!texts.isDone()) {
                for (Window window : Window.getWindows()) {
                    for (Component component : components(window)) {
                        if (window.isShowing() && component instanceof AbstractButton
                                && buttonText.equals(((AbstractButton) component).getText())) {
                            texts.complete(texts(window));
                            SwingUtilities.invokeLater(() -> action.accept((AbstractButton) component));
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        presser.setDaemon(true);
        presser.start();
        return texts;
    }

    /** @return the texts of the window's labels and text components, a line each */
    static String texts(Window window) {
        StringBuilder sb = new StringBuilder();
        for (Component component : components(window)) {
            if (component instanceof JLabel) {
                sb.append(((JLabel) component).getText()).append('\n');
            } else if (component instanceof JTextComponent) {
                sb.append(((JTextComponent) component).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    private static List<Component> components(Container container) {
        List<Component> all = new ArrayList<>();
        for (Component component : container.getComponents()) {
            all.add(component);
            if (component instanceof Container) {
                all.addAll(components((Container) component));
            }
        }
        return all;
    }
}

/*
 * Puts itself in place of MicroEmulator's "file" connector in ImplFactory's scheme map and keeps
 * the old connector as files, so registerImplementation must run before any open. Each opened
 * FileConnection is a proxy that forwards every call, except availableSize on a file that does not
 * exist, which reports the free space of the file's folder.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Stand-in for a handset file system's free-space report. MicroEmulator's FileConnection answers
 * availableSize() with 0 for a file that does not exist yet; registered after
 * org.microemu.cldc.file.FileSystem with "--impl stubs.FileSpace", this answers it with the free
 * space of the file's folder. Everything else is MicroEmulator's own file connection.
 */
public class FileSpace implements ImplementationInitialization, ConnectorDelegate {
    private ConnectorDelegate files;

    public void registerImplementation(Map parameters) {
        try {
            // ImplFactory.registerGCF would unload MicroEmulator's file system, which serves underneath
            Field schemes = ImplFactory.class.getDeclaredField("implementationsGCF");
            schemes.setAccessible(true);
            Map connectors = (Map) schemes.get(ImplFactory.instance());
            files = (ConnectorDelegate) connectors.get("file");
            connectors.put("file", this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register stubs.FileSpace: " + e);
        }
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name) throws IOException {
        return open(name, Connector.READ_WRITE, false);
    }

    public Connection open(String name, int mode) throws IOException {
        return open(name, mode, false);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        final FileConnection file = (FileConnection) files.open(name, mode, timeouts);
        return (Connection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
                new Class[] {FileConnection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("availableSize") && !file.exists()) {
                            String url = file.getURL();
                            FileConnection folder = (FileConnection) files.open(
                                    url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1), Connector.READ, false);
                            try {
                                return Long.valueOf(folder.availableSize());
                            } finally {
                                folder.close();
                            }
                        }
                        try {
                            return method.invoke(file, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        return files.openDataInputStream(name);
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        return files.openDataOutputStream(name);
    }

    public InputStream openInputStream(String name) throws IOException {
        return files.openInputStream(name);
    }

    public OutputStream openOutputStream(String name) throws IOException {
        return files.openOutputStream(name);
    }
}

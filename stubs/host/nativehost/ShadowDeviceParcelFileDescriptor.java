// Stand-in for the device's descriptors behind ParcelFileDescriptor, where Robolectric's are fake:
// createSocketPair gives a connected Unix-domain socket pair and createPipe a pipe; detachFd hands
// the int descriptor to the caller, who then owns it; a pipe end written to a Parcel reaches the
// reader as its own copy, as a device's Binder duplicates it. Other descriptors keep Robolectric's
// behaviour.
package nativehost;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@Implements(ParcelFileDescriptor.class)
public class ShadowDeviceParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /** The channels and streams whose descriptors were handed out; kept so nothing else closes them. */
    private static final List<Object> CHANNELS = new ArrayList<>();
    /** Marks a descriptor of this shadow's in a Parcel. */
    private static final int PARCELLED = 0x50464421;
    private FileDescriptor descriptor;
    private boolean detachedOrClosed;

    @Implementation
    protected static ParcelFileDescriptor[] createSocketPair() throws IOException {
        Path folder = Files.createTempDirectory("socketpair");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(folder.resolve("s"));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            SocketChannel client = SocketChannel.open(address);
            SocketChannel accepted = server.accept();
            return new ParcelFileDescriptor[] {adopt(client), adopt(accepted)};
        } finally {
            Files.deleteIfExists(address.getPath());
            Files.deleteIfExists(folder);
        }
    }

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        Pipe pipe = Pipe.open();
        return new ParcelFileDescriptor[] {adopt(pipe.source()), adopt(pipe.sink())};
    }

    @Implementation
    protected static void __staticInitializer__() {
        Parcelable.Creator<ParcelFileDescriptor> robolectric =
            ReflectionHelpers.getStaticField(ShadowParcelFileDescriptor.class, "CREATOR");
        ReflectionHelpers.setStaticField(ParcelFileDescriptor.class, "CREATOR",
            new Parcelable.Creator<ParcelFileDescriptor>() {
                @Override
                public ParcelFileDescriptor createFromParcel(Parcel in) {
                    int start = in.dataPosition();
                    if (in.readInt() != PARCELLED) {
                        in.setDataPosition(start);
                        return robolectric.createFromParcel(in);
                    }
                    try {
                        return wrap(in.readInt());
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public ParcelFileDescriptor[] newArray(int size) {
                    return new ParcelFileDescriptor[size];
                }
            });
    }

    @Override
    @Implementation
    protected void writeToParcel(Parcel out, int flags) {
        if (descriptor == null) {
            super.writeToParcel(out, flags);
            return;
        }
        try {
            // A new descriptor on the same pipe, opened through /proc as a duplicate would be.
            FileOutputStream copy = new FileOutputStream("/proc/self/fd/" + value(descriptor));
            CHANNELS.add(copy);
            out.writeInt(PARCELLED);
            out.writeInt(value(copy.getFD()));
            if ((flags & Parcelable.PARCELABLE_WRITE_RETURN_VALUE) != 0) close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A ParcelFileDescriptor owning the channel's descriptor. */
    static ParcelFileDescriptor adopt(Channel channel) throws IOException {
        try {
            Method value = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal");
            CHANNELS.add(channel);
            return wrap((Integer) value.invoke(channel));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /** A ParcelFileDescriptor owning the int descriptor. */
    static ParcelFileDescriptor wrap(int fd) throws IOException {
        ParcelFileDescriptor wrapped = new ParcelFileDescriptor(new FileDescriptor());
        // This shadow owns the descriptor's lifetime, not the real object's leak guard.
        ((android.util.CloseGuard) ReflectionHelpers.getField(wrapped, "mGuard")).close();
        ShadowDeviceParcelFileDescriptor shadow = Shadow.extract(wrapped);
        shadow.descriptor = descriptor(fd);
        return wrapped;
    }

    /** A FileDescriptor for an int descriptor, for streams on it. */
    public static FileDescriptor descriptor(int fd) throws IOException {
        try {
            FileDescriptor descriptor = new FileDescriptor();
            fdField().setInt(descriptor, fd);
            return descriptor;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    static int value(FileDescriptor descriptor) {
        try {
            return fdField().getInt(descriptor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** FileDescriptor's int descriptor (java.io is opened to this code). */
    private static Field fdField() throws NoSuchFieldException {
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        return field;
    }

    @Implementation
    protected int detachFd() {
        if (descriptor == null) return super.getFd();
        if (detachedOrClosed) throw new IllegalStateException("Already closed");
        detachedOrClosed = true;
        return value(descriptor);
    }

    @Override
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor == null ? super.getFileDescriptor() : descriptor;
    }

    @Override
    @Implementation
    protected int getFd() {
        return descriptor == null ? super.getFd() : value(descriptor);
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (descriptor == null) {
            super.close();
        } else if (!detachedOrClosed) {
            detachedOrClosed = true;
            try {
                Method close = FileDescriptor.class.getDeclaredMethod("close");
                close.setAccessible(true);
                close.invoke(descriptor);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }
}

// Stand-in for the protocol buffer runtime's Descriptors, built by hand as no schema compiler runs.
package com.google.appengine.repackaged.com.google.protobuf;

import com.google.appengine.repackaged.com.google.protobuf.DescriptorProtos.MethodOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Descriptors of files, message types, services and methods; each joins its parent when made. */
public final class Descriptors {
  private Descriptors() {}

  /** A schema file: its package, its direct dependencies and the message types it declares. */
  public static final class FileDescriptor {
    private final String packageName;
    private final List<FileDescriptor> dependencies;
    private final List<Descriptor> messageTypes = new ArrayList<>();

    /**
     * This is a public constructor, unlike protocol buffers, where file descriptors are built from
     * descriptor protos rather than with new.
     */
    public FileDescriptor(String packageName, FileDescriptor... dependencies) {
      this.packageName = packageName;
      this.dependencies = Arrays.asList(dependencies);
    }

    public String getPackage() {
      return packageName;
    }

    public List<FileDescriptor> getDependencies() {
      return dependencies;
    }

    /** Returns the message type of that name, relative to the package, declared here, or null. */
    public Descriptor findMessageTypeByName(String name) {
      for (Descriptor type : messageTypes) {
        if (type.name.equals(name)) {
          return type;
        }
      }
      return null;
    }
  }

  /** A message type declared in a file. */
  public static final class Descriptor {
    private final FileDescriptor file;
    private final String name;

    public Descriptor(FileDescriptor file, String name) {
      this.file = file;
      this.name = name;
      file.messageTypes.add(this);
    }

    public String getFullName() {
      return file.packageName.isEmpty() ? name : file.packageName + "." + name;
    }
  }

  /** A service declared in a file, with its methods. */
  public static final class ServiceDescriptor {
    private final FileDescriptor file;
    private final String name;
    private final List<MethodDescriptor> methods = new ArrayList<>();

    public ServiceDescriptor(FileDescriptor file, String name) {
      this.file = file;
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public FileDescriptor getFile() {
      return file;
    }

    public List<MethodDescriptor> getMethods() {
      // Returns the live list that each new MethodDescriptor appends to, unlike protocol buffers,
      // whose descriptors hand out unmodifiable lists.
      return methods;
    }
  }

  /** A method of a service, with its options. */
  public static final class MethodDescriptor {
    private final ServiceDescriptor service;
    private final String name;
    private final MethodOptions options;

    public MethodDescriptor(ServiceDescriptor service, String name, MethodOptions options) {
      this.service = service;
      this.name = name;
      this.options = options;
      service.methods.add(this);
    }

    public String getName() {
      return name;
    }

    public ServiceDescriptor getService() {
      return service;
    }

    public MethodOptions getOptions() {
      return options;
    }
  }
}

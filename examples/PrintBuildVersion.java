import vc.bjn.catalyst.common.BuildVersion;

// Prints the facts of the build that BuildVersion.get() read
public class PrintBuildVersion {
    public static void main(String[] args) {
        BuildVersion.get().setHostname(args.length > 0 ? args[0] : "unknown");

        BuildVersion version = BuildVersion.get();
        System.out.println(version + ", built " + version.getDate() + " from " + version.getRevision()
                + " on " + version.getHostname());
    }
}

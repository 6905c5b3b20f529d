// The Android build steps that Maven has no plugin for, run by gmavenplus in generate-sources:
// 1. every AAR is unpacked and its classes.jar (and libs/*.jar) take its place on the class paths;
// 2. Debian's aapt packages the manifest, the resources (the app's and the AARs') and the assets
//    into target/calendar.apk, which Robolectric loads, and writes R for the app and each library
//    that has resources.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = project.basedir
def frameworkRes = project.properties['framework.res']

def unzip = { File zip, File dest ->
    if (dest.exists()) return
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}
def run = { List<String> cmd ->
    def proc = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
    def text = proc.inputStream.text
    if (proc.waitFor() != 0) throw new RuntimeException("failed: ${cmd.take(3).join(' ')} ...\n$text")
    text
}

// 1. AAR classes onto the class paths
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def libraries = []   // [dir, package] of each AAR
def artifacts = new LinkedHashSet()
project.artifacts.each { a ->
    if (a.type != 'aar') { artifacts << a; return }
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}")
    unzip(a.file, dir)
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    jars.eachWithIndex { File jar, int i ->
        if (!jar.exists()) return
        def copy = new DefaultArtifact(a.groupId, a.artifactId, a.version, a.scope, 'jar', i ? "lib$i" : null, jarHandler)
        copy.file = jar
        artifacts << copy
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) libraries << [dir, (manifest.text =~ /package="([^"]+)"/)[0][1]]
}
project.resolvedArtifacts = artifacts

// 2a. A package named android with the public framework resources of API 35 that the API 29
//     framework-res lacks, each at its real id, so aapt knows newer attributes such as lStar.
def shim = new File(target, 'android-shim/shim.apk')
if (!shim.exists()) {
    def all = project.artifacts.find { it.artifactId == 'android-all' }.file
    def known = [] as Set
    (run(['aapt', 'dump', 'resources', frameworkRes]) =~ /resource 0x[0-9a-f]+ android:(\w+)\/([\w.]+):/).each { known << "${it[1]}/${it[2]}" }
    def loader = new URLClassLoader([all.toURI().toURL()] as URL[], (ClassLoader) null)
    def values = new StringBuilder(), publics = new StringBuilder()
    def define = [
        attr: { n -> "<attr name=\"$n\"/>" },
        id: { n -> "<item type=\"id\" name=\"$n\"/>" },
        string: { n -> "<string name=\"$n\">$n</string>" },
        style: { n -> "<style name=\"$n\"/>" },
        dimen: { n -> "<dimen name=\"$n\">0dp</dimen>" },
        color: { n -> "<color name=\"$n\">#ff000000</color>" },
        bool: { n -> "<bool name=\"$n\">false</bool>" },
        integer: { n -> "<integer name=\"$n\">0</integer>" },
        drawable: { n -> "<drawable name=\"$n\">#00000000</drawable>" },
    ]
    define.each { type, make ->
        def fields = loader.loadClass("android.R\$$type").declaredFields.findAll { it.type == int.class }
        // flagged APIs sit under other type codes; only the type's own code is taken
        def code = fields.countBy { it.getInt(null) >> 16 }.max { it.value }?.key
        fields.each { f ->
            def name = type == 'style' ? f.name.replace('_', '.') : f.name
            if (f.getInt(null) >> 16 != code || known.contains("$type/$name") || known.contains("$type/${f.name}")) return
            values << make(name) << '\n'
            publics << "<public type=\"$type\" name=\"$name\" id=\"0x${Integer.toHexString(f.getInt(null))}\"/>\n"
        }
    }
    def res = new File(shim.parentFile, 'res/values')
    res.mkdirs()
    new File(res, 'values.xml').text = "<resources>\n$values</resources>\n"
    new File(res, 'public.xml').text = "<resources>\n$publics</resources>\n"
    new File(shim.parentFile, 'AndroidManifest.xml').text = '<manifest package="android"/>\n'
    run(['aapt', 'package', '-f', '-x', '-M', "$shim.parent/AndroidManifest.xml", '-S', "$shim.parent/res", '-F', shim.path])
}

// 2b. The AARs' resources, with <id name="x"/> (which aapt v1 rejects) written as items.
def resDirs = []
def packages = []
libraries.each { dir, pkg ->
    def res = new File(dir, 'res')
    def copy = new File(dir, 'res-aapt')
    if (res.exists()) {
        if (!copy.exists()) {
            copy.mkdirs()
            res.eachFileRecurse { f ->
                if (f.directory) return
                def out = new File(copy, f.path.substring(res.path.length()))
                out.parentFile.mkdirs()
                if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                    out.text = f.getText('UTF-8').replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                } else {
                    out.bytes = f.bytes
                }
            }
        }
        resDirs << copy
    }
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0) packages << pkg
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', "$base/src/main/AndroidManifest.xml", '-I', frameworkRes, '-I', shim.path,
           '-S', "$base/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', "$base/src/main/assets", '-F', "$target/calendar.apk", '-J', gen.path,
        '--extra-packages', packages.unique().join(':')]
run(cmd)
log.info("aapt: ${resDirs.size()} library resource folders, R for ${packages.size() + 1} packages")

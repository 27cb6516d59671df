#!/usr/bin/env python3
"""Gradle-like resolution of the Android (AAR) dependency graph, written into pom.xml as a flat lock.

Why: Maven cannot consume Gradle-published androidx/material/media3 POMs transitively:
 * dependencies on AAR-only artifacts are written without <type>aar</type>, so Maven looks for a .jar that does not exist;
 * sibling artifacts are pinned with strict ranges [x,x] that Maven's nearest-wins turns into hard conflicts;
 * Gradle module metadata (variants, -android redirects) is ignored.
So: read seeds from android-deps.txt ("group:artifact:version [test]"), walk the POMs (downloaded with mvn),
highest version wins (like Gradle), and write every node between the BEGIN/END markers of pom.xml with
<exclusions>*:*</exclusions>. POMs with a <parent> (ordinary Maven jars: guava, okhttp, ...) are listed but not
walked, so Maven resolves their own (jar-only) closure as usual.
Usage: python3 android-deps.py   (then mvn test).  Env MAVEN_REPO overrides ~/.m2/repository.
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.environ.get("MAVEN_REPO", os.path.expanduser("~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"

def vkey(v):
    out = []
    for p in re.split(r"[.\-]", v):
        if p.isdigit(): out.append((1, int(p), ""))
        else:
            q = p.lower()
            rank = {"alpha": -4, "beta": -3, "rc": -2, "dev": -5}.get(re.sub(r"\d+", "", q), -1)
            out.append((0, rank, q))
    out.append((0.5, 0, ""))  # release > prerelease of same numbers
    return out

def pom_path(g, a, v):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")

MISSING = set()

def fetch(gavs):
    gavs = [x for x in gavs if not os.path.exists(pom_path(*x)) and x not in MISSING]
    if not gavs: return
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>"
                   "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                   for g, a, v in gavs)
    d = tempfile.mkdtemp()
    with open(os.path.join(d, "pom.xml"), "w") as f:
        f.write(f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
                f'<artifactId>fetch</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
    extra = [f"-Dmaven.repo.local={REPO}"] if "MAVEN_REPO" in os.environ else []
    if subprocess.run(["mvn", "-q", "-B", "-f", d, "dependency:resolve"] + extra, stdout=subprocess.DEVNULL).returncode:
        for g, a, v in gavs:  # find which one is missing
            if subprocess.run(["mvn", "-q", "-B", "dependency:get", f"-Dartifact={g}:{a}:{v}:pom", "-Dtransitive=false"] + extra,
                              stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL).returncode:
                MISSING.add((g, a, v))

def read(g, a, v):
    root = ET.parse(pom_path(g, a, v)).getroot()
    t = lambda e, n, d=None: (e.findtext(NS + n) or d)
    packaging = t(root, "packaging", "jar")
    walk = root.find(NS + "parent") is None
    deps = []
    dm = {(t(d, "groupId"), t(d, "artifactId")): t(d, "version", "")
          for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency")}
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        if t(d, "scope", "compile") not in ("compile", "runtime") or t(d, "optional", "false") == "true": continue
        ver = t(d, "version") or dm.get((t(d, "groupId"), t(d, "artifactId")), "")
        ver = ver.replace("${project.version}", v).strip("[]()").split(",")[0]
        if not ver or "$" in ver: walk = False; continue
        deps.append((t(d, "groupId"), t(d, "artifactId"), ver))
    return packaging, walk, deps

def main():
    seeds = []
    for line in open(os.path.join(HERE, "android-deps.txt")):
        line = line.split("#")[0].split()
        if line: seeds.append((*line[0].split(":"), "test" if "test" in line[1:] else "compile"))
    chosen, scope, info = {}, {}, {}
    for g, a, v, s in seeds: chosen[(g, a)] = v
    while True:
        before = dict(chosen)
        seen, frontier, scope = set(), [((g, a), s) for g, a, v, s in seeds], {}
        while frontier:
            fetch([(g, a, chosen[(g, a)]) for (g, a), _ in frontier])
            nxt = []
            for ga, s in frontier:
                if scope.get(ga) == "compile" or scope.get(ga) == s: continue
                scope[ga] = "compile" if "compile" in (s, scope.get(ga)) else s
                fetch([(*ga, chosen[ga])])
                if (*ga, chosen[ga]) in MISSING: continue  # may be superseded by a higher version later
                info[ga] = read(*ga, chosen[ga])
                if not info[ga][1]: continue
                for g2, a2, v2 in info[ga][2]:
                    if (g2, a2) not in chosen or vkey(v2) > vkey(chosen[(g2, a2)]): chosen[(g2, a2)] = v2
                    nxt.append(((g2, a2), scope[ga]))
            frontier = nxt
        if chosen == before: break
    missing = [f"{g}:{a}:{chosen[(g, a)]}" for g, a in scope if (g, a, chosen[(g, a)]) in MISSING]
    if missing: sys.exit("not on the repository (pin a higher version in android-deps.txt): " + " ".join(missing))
    out = []
    for ga in sorted(scope):
        packaging, walk, _ = info[ga]
        lines = [f"<groupId>{ga[0]}</groupId>", f"<artifactId>{ga[1]}</artifactId>", f"<version>{chosen[ga]}</version>"]
        if packaging == "aar": lines.append("<type>aar</type>")
        if scope[ga] == "test": lines.append("<scope>test</scope>")
        if walk or packaging == "aar": lines.append("<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>")
        out.append("    <dependency>" + "".join(lines) + "</dependency>")
    pom = os.path.join(HERE, "pom.xml")
    text = open(pom).read()
    text = re.sub(r"(<!-- BEGIN android-deps[^\n]*\n).*?(\s*<!-- END android-deps)", lambda m: m.group(1) + "\n".join(out) + m.group(2), text, flags=re.S)
    open(pom, "w").write(text)
    print(f"{len(out)} dependencies written to pom.xml ({sum('<type>aar' in o for o in out)} aar)")

main()

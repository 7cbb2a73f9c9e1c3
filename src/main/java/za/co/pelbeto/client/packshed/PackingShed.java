/*
 * Models one packing shed: its servers, graders, scanners, monitors, printers, dashboard layouts
 * and barcode settings, plus its weight limits and warning defaults. Servers live in serversMap,
 * keyed by server number. serverComPortsMap links the same numbers to COM ports, and
 * gradersServerLocation links grader numbers to server numbers; addServer and removeServer keep
 * all three in step. Grader lookups go through the location map first, then fall back to scanning
 * servers and cache what they find. Equality and hashing rest on a lazily generated UUID, while
 * ordering and toString use the name.
 */
package za.co.pelbeto.client.packshed;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Strings;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.dashboards.DashboardConfig;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Monitor;
import za.co.pelbeto.client.graders.MonitorsList;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

/**
 * Jackson reads and writes fields directly because getters and setters are hidden from it. So the
 * lazy defaults in getId, getBarcodeConfig and getDefaultConfig do not run during serialisation,
 * and NON_EMPTY leaves out null values and empty collections and strings. Identity info keyed on
 * id lets a shed referenced twice in one graph be written in full once and as its id afterwards. J
 * is the subclass's own type, so compareTo receives that type.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class PackingShed<J extends PackingShed<J>> extends FarmClient<J>
        implements Comparable<J> {
    private static final long serialVersionUID = 1L;

    private UUID sessionMetaDataResourceItemID;

    private UUID farmId;

    /**
     * Lookups by id or port are linear and return the first match. addScanner does not check for
     * an existing port or id.
     */
    private final ArrayList<UWEGraderScannerDefinition> scanners = new ArrayList<>();

    /**
     * Sorted by the DTO's natural ordering. The public raw accessor and the protected accessor
     * both return this same live set.
     */
    private TreeSet<PackingSessionMetaDataDTO> packingSessionMetaData = new TreeSet<>();

    private final MonitorsList monitors = new MonitorsList();

    /**
     * Sorted, with no duplicate names. addPrinter refuses null because a naturally ordered TreeSet
     * cannot hold it.
     */
    private final TreeSet<String> printers = new TreeSet<>();

    /**
     * Keyed by server number. Server 0 is left out by getServersEnabled and by
     * getNextGraderNumber.
     */
    private Map<Integer, Server> serversMap = new HashMap<>();

    /**
     * Server number to COM port. Lookups by port scan every entry.
     */
    private Map<Integer, Integer> serverComPortsMap = new HashMap<>();

    /**
     * Grader number to server number, acting as a cache filled by addServer and by getGrader's
     * fallback scan.
     */
    private Map<Integer, Integer> gradersServerLocation = new HashMap<>();

    /**
     * Left null until getId first runs, then fixed for the object's life.
     */
    private UUID id;
    private String name;
    private String displayName;
    private LocalDateTime createdOn;
    private LocalDateTime lastUpdatedOn;

    // Dashboard related config
    private DashboardConfig defaultConfig = new DashboardConfig();
    private Set<DashboardConfig> slideshow = new LinkedHashSet<>();
    private Set<DashboardConfig> dashboardConfigurations = new LinkedHashSet<>();

    private double maxPackKG;
    private double maxWasteKG;
    private double calibrationGram;
    private String calibrationGramString;
    private double wasteWarningDefault;
    private double wasteSevereDefault;
    private double packingWarningDefault;
    private double packingSevereDefault;
    private boolean bonusPerPackInstructionDefault;

    // XST oversize limits
    private int xstMaximumAllowedKg;
    private int xstMaximumAllowedWasteKg;

    // Printer preference
    private String selectedPrinterName;

    // Barcode/printing configuration (engine + layout + overrides)
    private za.co.pelbeto.client.packshed.BarcodeConfig barcodeConfig;

    /**
     * Public twin of the protected getPackingSessionMetaData, handing out the live set rather than
     * a copy.
     */
    public TreeSet<PackingSessionMetaDataDTO> getPackingSessionMetaDataRaw() {
        return packingSessionMetaData;
    }

    public PackingShed<J> setPackingSessionMetaDataRaw(TreeSet<PackingSessionMetaDataDTO> packingSessionMetaData) {
        this.packingSessionMetaData = packingSessionMetaData;
        return this;
    }

    /**
     * The getter changes the stored field. A config with no "main" key is thrown away whole, even
     * if it has other adjustments, so its save directory and flags are lost. A kept config gets
     * only engine, layout and rules version filled in, so its two flags may still be null.
     */
    public BarcodeConfig getBarcodeConfig() {
        // Keep a config that has a "main" adjustment and fill its missing fields, otherwise replace it with defaults
        if (barcodeConfig != null && barcodeConfig.getAdjustments() != null && !barcodeConfig.getAdjustments().isEmpty() && barcodeConfig.getAdjustments().containsKey("main")) {
            if (barcodeConfig.getLayoutId() == null || barcodeConfig.getLayoutId().isBlank()) {
                barcodeConfig.setLayoutId("left-right-standard");
            }
            if (barcodeConfig.getEngine() == null || barcodeConfig.getEngine().isBlank()) {
                barcodeConfig.setEngine("PPLB");
            }
            if (barcodeConfig.getRulesVersion() == null) {
                barcodeConfig.setRulesVersion(1);
            }
        } else {
            // The fresh default turns both cleanup flags on and has no save directory. All five
            // named adjustments start at offset 0, 0 and scale 1.0.
            BarcodeConfig cfg = new BarcodeConfig()
                    .setEngine("PPLB")
                    .setRulesVersion(1)
                    .setLayoutId("left-right-standard")
                    .setSkipEmptyPlaceholders(true)
                    .setTrimEmptyLines(true);
            java.util.Map<String, BarcodeConfig.Adjustment> adj = new java.util.HashMap<>();
            BarcodeConfig.Adjustment left = new BarcodeConfig.Adjustment();
            left.offsetX = 0;
            left.offsetY = 0;
            left.scale = 1.0;
            BarcodeConfig.Adjustment right = new BarcodeConfig.Adjustment();
            right.offsetX = 0;
            right.offsetY = 0;
            right.scale = 1.0;
            BarcodeConfig.Adjustment middle = new BarcodeConfig.Adjustment();
            middle.offsetX = 0;
            middle.offsetY = 0;
            middle.scale = 1.0;
            BarcodeConfig.Adjustment main = new BarcodeConfig.Adjustment();
            main.offsetX = 0;
            main.offsetY = 0;
            main.scale = 1.0;
            BarcodeConfig.Adjustment single = new BarcodeConfig.Adjustment();
            single.offsetX = 0;
            single.offsetY = 0;
            single.scale = 1.0;
            adj.put("left", left);
            adj.put("right", right);
            adj.put("middle", middle);
            adj.put("main", main);
            adj.put("single", single);
            cfg.setAdjustments(adj);
            barcodeConfig = cfg;
        }
        return barcodeConfig;
    }

    public PackingShed<J> setBarcodeConfig(za.co.pelbeto.client.packshed.BarcodeConfig barcodeConfig) {
        this.barcodeConfig = barcodeConfig;
        return this;
    }

    /**
     * Jackson builds the object through this constructor, then fills the fields directly.
     */
    public PackingShed() {

    }

    public PackingShed(String name) {
        this.name = name;
    }

    /**
     * Recreates the map if a setter or deserialisation left it null, so callers can always put
     * into the result.
     */
    public Map<Integer, Integer> getServerComPortsMap() {
        if (serverComPortsMap == null) {
            serverComPortsMap = new HashMap<>();
        }
        return serverComPortsMap;
    }

    public PackingShed<?> setServerComPortsMap(Map<Integer, Integer> serverComPortsMap) {
        this.serverComPortsMap = serverComPortsMap;
        return this;
    }

    /**
     * An unknown port gives -1, which finds no server unless one is numbered -1, so the result is
     * then null.
     */
    public Server getServerFromComPort(Integer comPort) {
        return getServer(getServerNumberFromComPort(comPort));
    }

    /**
     * Linear scan of number-to-port entries. If two servers share a port, HashMap iteration order
     * decides which number is returned. Returns -1 when no server uses the port.
     */
    public int getServerNumberFromComPort(Integer comPort) {
        for (Map.Entry<Integer, Integer> entry : getServerComPortsMap().entrySet()) {
            Integer key = entry.getKey();
            Integer value = entry.getValue();
            if (value.equals(comPort)) {
                return key;
            }
        }
        return -1;
    }

    /**
     * Registers the server under its number in all three maps, replacing any server that already
     * has that number. Its graders are read only here, so graders added to the server later are
     * found only through getGrader's fallback scan.
     */
    public PackingShed<?> addServer(Server server, Integer comPort) {
        getServersMap().put(server.getServerNumber(), server);
        getServerComPortsMap().put(server.getServerNumber(), comPort);
        for (Grader grader : server.getGraders()) {
            getGradersServerLocation().put(grader.getGraderNumber(), server.getServerNumber());
        }
        return this;
    }

    /**
     * Drops every grader-location entry that points at this server number, whichever server object
     * first put it there.
     */
    public PackingShed<?> removeServer(Server server) {
        getServersMap().remove(server.getServerNumber());
        getServerComPortsMap().remove(server.getServerNumber());
        getGradersServerLocation().values().removeIf(serverNumber -> serverNumber.equals(server.getServerNumber()));
        return this;
    }

    /**
     * Changes only the server object: its grader maps are emptied, first and last grader are reset
     * to 0, and it is disabled, which removes it from getServersEnabled. The shed's
     * gradersServerLocation keeps its entries for those graders.
     */
    public PackingShed<?> removeServerGraders(Server server) {
        server.getGradersMap().clear();
        server.getGradersUUIDMap().clear();
        server.setFirstGrader(0);
        server.setLastGrader(0);
        server.setEnabled(false);
        return this;
    }

    public Map<Integer, Server> getServersMap() {
        if (serversMap == null) {
            serversMap = new HashMap<>();
        }
        return serversMap;
    }

    public PackingShed<?> setServersMap(Map<Integer, Server> serversMap) {
        this.serversMap = serversMap;
        return this;
    }

    /**
     * Returns a fresh list sorted by server number, so callers can change it without touching
     * serversMap. Every method built on it, including the enabled list, the UUID lookup, the
     * counts and setIds, therefore sees servers in number order.
     */
    public List<Server> getServers() {
        ArrayList<Server> servers = new ArrayList<>();
        getServersMap().forEach((serverNumber, server) ->
                servers.add(server));
        servers.sort(Comparator.comparingInt(Server::getServerNumber));
        return servers;
    }

    /**
     * Leaves out server 0, any lower number and every disabled server. The result stays in
     * ascending number order.
     */
    public List<Server> getServersEnabled() {
        List<Server> ssss = new ArrayList<>();
        for (Server server : getServers()) {
            if (server.getServerNumber() > 0 && server.isEnabled()) {
                ssss.add(server);
            }
        }
        return ssss;
    }

    /**
     * Returns null for a number that has no server.
     */
    public Server getServer(int serverNumber) {
        return serversMap.get(serverNumber);
    }

    /**
     * Does the same reverse port lookup as getServerNumberFromComPort but returns the server
     * itself, or null when no port matches.
     */
    public Server getServer(int comPortNumber, boolean cc) {
        for (Map.Entry<Integer, Integer> entry : serverComPortsMap.entrySet()) {
            Integer key = entry.getKey();
            Integer v = entry.getValue();
            if (v.equals(comPortNumber)) {
                return serversMap.get(key);
            }
        }
        return null;
    }

    /**
     * Linear search by id over the sorted servers, so the lowest-numbered match wins.
     */
    public Server getServer(UUID serverId) {
        for (Server server : getServers()) {
            if (server.getId()
                      .equals(serverId)) {
                return server;
            }
        }
        return null;
    }

    /**
     * Server count plus one, whatever numbers the servers use: three servers give 4.
     */
    public int getNextServerID() {
        return serversMap.size() + 1;
    }

    /**
     * Adds up grader counts over every server except number 0, enabled or not, then adds one.
     * Servers 1 and 2 holding 4 and 3 graders give 8.
     */
    public int getNextGraderNumber() {
        int num = 0;
        for (Server server : getServers()) {
            if (server.getServerNumber() == 0)
                continue;
            num += server.getGradersMap()
                         .size();
        }
        num++;
        return num;
    }

    /**
     * Counts only enabled servers numbered from 1 up to serverNumber. With the same two servers
     * enabled, serverNumber 1 gives 5 and serverNumber 2 gives 8.
     */
    public int getNextGraderNumber(int serverNumber) {
        int num = 0;
        for (Server server : getServersEnabled()) {
            if (server.getServerNumber() <= serverNumber) {
                num += server.getGradersMap()
                             .size();
            }
        }
        num++;
        return num;
    }

    public Map<Integer, Integer> getGradersServerLocation() {
        if (gradersServerLocation == null) {
            gradersServerLocation = new HashMap<>();
        }
        return gradersServerLocation;
    }

    public PackingShed<?> setGradersServerLocation(Map<Integer, Integer> gradersServerLocation) {
        this.gradersServerLocation = gradersServerLocation;
        return this;
    }

    /**
     * Takes graders from enabled servers only (numbers above 0), in server order, with duplicates
     * removed by the set. getGraderCount relies on this method.
     */
    public Set<Grader> getAllGraders() {
        Set<Grader> output = new LinkedHashSet<>();
        for (Server server : getServersEnabled()) {
            output.addAll(server.getGraders());
        }
        return output;
    }

    /**
     * Unlike getAllGraders, this draws from every server, including disabled ones and server 0,
     * and keeps only enabled graders. The TreeSet means Grader's natural ordering decides both
     * their order and which graders count as duplicates.
     */
    public Set<Grader> getAllGradersEnabled() {
        Set<Grader> output = new TreeSet<>();
        for (Server server : getServers()) {
            for (Grader grader : server.getGraders()) {
                if (grader.isEnabled())
                    output.add(grader);
            }
        }
        return output;
    }

    public Grader getServerFirstGrader(int serverNumber) {
        return getGrader(getServerFirstGraderNumber(serverNumber));
    }

    /**
     * Throws NullPointerException when no server has that number.
     */
    public int getServerFirstGraderNumber(int serverNumber) {
        return getServer(serverNumber).getFirstGrader();
    }

    /**
     * Tries the grader-location cache first. On a miss it scans servers in map order, records the
     * server number of the first server holding the grader, and returns that grader at once.
     * Returns null when no server has the number.
     */
    public Grader getGrader(int graderNumber) {
        Integer serverNumber = gradersServerLocation.get(graderNumber);
        if (serverNumber == null)
            for (Server value : serversMap.values()) {
                Grader grader = value.getGrader(graderNumber);
                if (grader != null) {
                    serverNumber = value.getServerNumber();
                    gradersServerLocation.put(graderNumber, value.getServerNumber());
                    return grader;
                }
            }
        if (serverNumber == null)
            return null;
        return getServer(serverNumber).getGrader(graderNumber);

    }

    /**
     * Scans servers in HashMap order, not number order, and returns null when none match. It
     * neither reads nor fills the location cache.
     */
    public Grader getGrader(UUID graderId) {
        for (Server value : serversMap.values()) {
            Grader gr = value.getGrader(graderId);
            if (gr != null)
                return gr;
        }
        return null;
    }

    /**
     * Linear search. The int is boxed so it can be compared with equals against each monitor's
     * Integer number.
     */
    public Monitor getMonitor(int monitorNumber) {
        for (Monitor monitor : monitors.getMonitors()) {
            if (monitor.getMonitorNumber()
                       .equals(monitorNumber))
                return monitor;
        }
        return null;
    }

    // Looks up the involved party stored under this shed's id
    public Uni<IInvolvedParty<?, ?>> getDb(Mutiny.Session session) {
        // Uses the raw id field rather than getId, so no id is generated here. The service is
        // fetched from the Guice context on every call.
        return IGuiceContext.get(IInvolvedPartyService.class)
                            .find(session, id);
    }

    /**
     * Adopts the party's id, which must be a UUID or the cast throws ClassCastException.
     */
    public PackingShed<?> setDb(IInvolvedParty<?, ?> db) {
        id = (UUID) db.getId();
        return this;
    }

    public PackingShed<?> addPrinter(String printer) {
        if (printer == null) {
            return this;
        }
        printers.add(printer);
        return this;
    }

    public PackingShed<?> removePrinter(String printer) {
        printers.remove(printer);
        return this;
    }

    /**
     * Returns a sorted copy, unlike getPrinters, which hands out the live set.
     */
    public Set<String> listPrinters() {
        return new TreeSet<>(printers);
    }

    public PackingShed<?> addScanner(UWEGraderScannerDefinition scanner) {
        scanners.add(scanner);
        return this;
    }

    /**
     * Removes the first scanner listening on the given port. If none is found, the list is left
     * unchanged.
     */
    public PackingShed<?> removeScanner(Mutiny.Session session, int comPort, IEnterprise<?, ?> enterprise) {
        UWEGraderScannerDefinition scanner = getScannerByComPort(comPort);
        scanners.remove(scanner);
        return this;
    }

    public UWEGraderScannerDefinition getScanner(UUID id) {
        for (UWEGraderScannerDefinition scanner : scanners) {
            if (scanner.getId()
                       .equals(id)) {
                return scanner;
            }
        }
        return null;
    }

    /**
     * Compares with Integer.equals, so a null port matches nothing. getScannerByComPort compares
     * unboxed ints instead.
     */
    public UWEGraderScannerDefinition getScanner(Integer comPort) {
        for (UWEGraderScannerDefinition scanner : scanners) {
            if (scanner.getComPort()
                       .equals(comPort)) {
                return scanner;
            }
        }
        return null;
    }

    /**
     * Builds labels keyed by scanner id in insertion order; a scanner on port 3 becomes "Scanner
     * (3)". A repeated id keeps its first position but takes the later label.
     */
    public Map<UUID, String> listScanners() {
        Map<UUID, String> map = new LinkedHashMap<>();
        for (UWEGraderScannerDefinition scanner : scanners) {
            map.put(scanner.getId(), "Scanner (" + scanner.getComPort() + ")");
        }
        return map;
    }

    public UWEGraderScannerDefinition getScannerByComPort(int comPort) {
        for (UWEGraderScannerDefinition scanner : scanners) {
            if (scanner.getComPort() == comPort) {
                return scanner;
            }
        }
        return null;
    }

    /**
     * Returns the name, which may be null.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Orders by name only. Two sheds with the same name compare as 0 while equals, which uses the
     * id, still tells them apart. A null name on this shed throws NullPointerException.
     */
    @Override
    public int compareTo(J o) {
        return getName().compareTo(o.getName());
    }

    /**
     * Hands id assignment to each server, in server number order.
     */
    public PackingShed<?> setIds() {
        for (Server server : getServers()) {
            server.setIds();
        }
        return this;
    }

    public String getDisplayName() {
        if (Strings.isNullOrEmpty(displayName))
            return name; else
            return displayName;
    }

    public PackingShed<?> setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public ArrayList<UWEGraderScannerDefinition> getScanners() {
        return scanners;
    }

    public MonitorsList getMonitors() {
        return monitors;
    }

    public TreeSet<String> getPrinters() {
        return printers;
    }

    /**
     * Generates a random UUID on the first call and keeps it. Because Jackson reads the field, a
     * shed whose getId was never called is written without an id.
     */
    @Override
    public UUID getId() {
        if (id == null) {
            id = UUID.randomUUID();
        }
        return id;
    }

    public PackingShed<?> setId(UUID id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public PackingShed<?> setName(String name) {
        this.name = name;
        return this;
    }

    public LocalDateTime getCreatedOn() {
        return createdOn;
    }

    public PackingShed<?> setCreatedOn(LocalDateTime createdOn) {
        this.createdOn = createdOn;
        return this;
    }

    public LocalDateTime getLastUpdatedOn() {
        return lastUpdatedOn;
    }

    public PackingShed<?> setLastUpdatedOn(LocalDateTime lastUpdatedOn) {
        this.lastUpdatedOn = lastUpdatedOn;
        return this;
    }

    // Dashboard related config getters/setters
    public DashboardConfig getDefaultConfig() {
        if (defaultConfig == null) {
            defaultConfig = new DashboardConfig();
        }
        // Ensure DashboardConfig subfields exist with defaults even if Jackson created instance with nulls
        if (defaultConfig.getBonusColour() == null) {
            defaultConfig.applyDefaults();
        }
        return defaultConfig;
    }

    public PackingShed<?> setDefaultConfig(DashboardConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
        return this;
    }

    public Set<DashboardConfig> getSlideshow() {
        return slideshow;
    }

    public PackingShed<?> setSlideshow(Set<DashboardConfig> slideshow) {
        this.slideshow = slideshow;
        return this;
    }

    public Set<DashboardConfig> getDashboardConfigurations() {
        return dashboardConfigurations;
    }

    public PackingShed<?> setDashboardConfigurations(Set<DashboardConfig> dashboardConfigurations) {
        this.dashboardConfigurations = dashboardConfigurations;
        return this;
    }

    public double getMaxPackKG() {
        return maxPackKG;
    }

    public PackingShed<?> setMaxPackKG(double maxPackKG) {
        this.maxPackKG = maxPackKG;
        return this;
    }

    public double getMaxWasteKG() {
        return maxWasteKG;
    }

    public PackingShed<?> setMaxWasteKG(double maxWasteKG) {
        this.maxWasteKG = maxWasteKG;
        return this;
    }

    public double getCalibrationGram() {
        return calibrationGram;
    }

    public PackingShed<?> setCalibrationGram(double calibrationGram) {
        this.calibrationGram = calibrationGram;
        return this;
    }

    public String getCalibrationGramString() {
        return calibrationGramString;
    }

    public PackingShed<?> setCalibrationGramString(String calibrationGramString) {
        this.calibrationGramString = calibrationGramString;
        return this;
    }

    public double getWasteWarningDefault() {
        return wasteWarningDefault;
    }

    public PackingShed<?> setWasteWarningDefault(double wasteWarningDefault) {
        this.wasteWarningDefault = wasteWarningDefault;
        return this;
    }

    public double getWasteSevereDefault() {
        return wasteSevereDefault;
    }

    public PackingShed<?> setWasteSevereDefault(double wasteSevereDefault) {
        this.wasteSevereDefault = wasteSevereDefault;
        return this;
    }

    public double getPackingWarningDefault() {
        return packingWarningDefault;
    }

    public PackingShed<?> setPackingWarningDefault(double packingWarningDefault) {
        this.packingWarningDefault = packingWarningDefault;
        return this;
    }

    public double getPackingSevereDefault() {
        return packingSevereDefault;
    }

    public PackingShed<?> setPackingSevereDefault(double packingSevereDefault) {
        this.packingSevereDefault = packingSevereDefault;
        return this;
    }

    public boolean isBonusPerPackInstructionDefault() {
        return bonusPerPackInstructionDefault;
    }

    public PackingShed<?> setBonusPerPackInstructionDefault(boolean bonusPerPackInstructionDefault) {
        this.bonusPerPackInstructionDefault = bonusPerPackInstructionDefault;
        return this;
    }

    public int getXstMaximumAllowedKg() {
        return xstMaximumAllowedKg;
    }

    public PackingShed<?> setXstMaximumAllowedKg(int xstMaximumAllowedKg) {
        this.xstMaximumAllowedKg = xstMaximumAllowedKg;
        return this;
    }

    public int getXstMaximumAllowedWasteKg() {
        return xstMaximumAllowedWasteKg;
    }

    public PackingShed<?> setXstMaximumAllowedWasteKg(int xstMaximumAllowedWasteKg) {
        this.xstMaximumAllowedWasteKg = xstMaximumAllowedWasteKg;
        return this;
    }

    public String getSelectedPrinterName() {
        return selectedPrinterName;
    }

    public PackingShed<?> setSelectedPrinterName(String selectedPrinterName) {
        this.selectedPrinterName = selectedPrinterName;
        return this;
    }

    /**
     * Counts every server, including server 0 and disabled ones.
     */
    public int getServerCount() {
        return getServers().size();
    }

    /**
     * Unlike getServerCount, counts only graders on enabled servers.
     */
    public int getGraderCount() {
        return getAllGraders().size();
    }

    public int getScannerCount() {
        return getScanners().size();
    }

    /**
     * Returns the same value as getSelectedPrinterName.
     */
    public String getPrinterName() {
        return selectedPrinterName;
    }

    public int getMonitorCount() {
        return monitors.getMonitors().size();
    }

    private boolean system;
    public boolean isSystem() {
        return system;
    }

    public PackingShed<J> setSystem(boolean system) {
        this.system = system;
        return this;
    }

    public UUID getFarmId() {
        return farmId;
    }

    public PackingShed<J> setFarmId(UUID farmId) {
        this.farmId = farmId;
        return this;
    }

    /**
     * Reads the protected set, so it throws NullPointerException if a setter stored null there.
     */
    public int getSessionsCount() {
        return getPackingSessionMetaData().size();
    }

    /**
     * Two sheds are equal when their ids match. getId is called on both, which assigns a random id
     * to any shed that lacks one, so two new sheds are never equal. canEqual lets a subclass
     * refuse to be equal to its parent.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PackingShed<?> other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisId = getId();
        Object otherId = other.getId();
        if (thisId == null ? otherId != null : !thisId.equals(otherId)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof PackingShed;
    }

    /**
     * Derived from the id alone, as 1 * 59 plus the id's hash. It matches equals because both go
     * through getId.
     */
    @Override
    public int hashCode() {
        int result = 1;
        Object idValue = getId();
        result = result * 59 + (idValue == null ? 43 : idValue.hashCode());
        return result;
    }

    public UUID getSessionMetaDataResourceItemID() {
        return sessionMetaDataResourceItemID;
    }

    public PackingShed<J> setSessionMetaDataResourceItemID(UUID sessionMetaDataResourceItemID) {
        this.sessionMetaDataResourceItemID = sessionMetaDataResourceItemID;
        return this;
    }

    /**
     * Returns the same set as the public raw accessor. These protected accessors exist so
     * subclasses can reach it.
     */
    protected TreeSet<PackingSessionMetaDataDTO> getPackingSessionMetaData() {
        return packingSessionMetaData;
    }

    protected PackingShed<J> setPackingSessionMetaData(TreeSet<PackingSessionMetaDataDTO> packingSessionMetaData) {
        this.packingSessionMetaData = packingSessionMetaData;
        return this;
    }
}

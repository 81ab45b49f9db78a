/*
 * Maps a fixed table of UUIDs to immutable device specifications and compares the specifications
 * by UUID alone. fromUuid turns the UUID into its canonical string and matches it against the
 * table in a string switch. It then calls the private constructor with that row's generation,
 * frequency, flag, nucleus kind and solvent. An unknown UUID yields null. The constructor checks
 * that generation and frequency are positive and parses the string back into a UUID, so each
 * instance holds the same UUID it was looked up by. equals and hashCode read only that UUID, so
 * two lookups of one UUID give distinct but equal objects.
 */
package bratenia.ccma.spec;

import bratenia.ccma.ph.csi.Kind;
import bratenia.ccma.ph.csi.Solvent;
import bratenia.utils.Equality;
import bratenia.utils.Strings2;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Fixed specification identified by its UUID; instances come from {@link #fromUuid(UUID)}.
 * 
 */
public final class DeviceSpec {
    
    /**
     * Positive by the constructor's check; across the table it runs from 1 to 11, and
     * getGeneration returns it.
     */
    private final int generation;
    /**
     * Positive by the constructor's check; table values range from 60 up to 1200.
     */
    private final int frequency;
    /**
     * Sole identity of the spec: equals and hashCode read only this field, and it is parsed from
     * the string the table matched, so it equals the UUID passed to fromUuid.
     */
    private final UUID uuid;
    
    /**
     * In the table this is true only on generation 11 rows.
     */
    private final boolean flagged;
    /**
     * Every table row passes Kind.H1 except the single Kind.C13 row at the end, and every row
     * passes Solvent.H2O for the next field.
     */
    private final Kind nucleus;
    private final Solvent solvent;
    
    /**
     * Private, so instances come only from the table in fromUuid; the UUID arrives as its string
     * form and is parsed back here.
     */
    private DeviceSpec(int generation, 
                       int frequency, 
                       String uuid, 
                       boolean flagged,
                       Kind nucleus, 
                       Solvent solvent) {
        
        // Preconditions.checkArgument throws IllegalArgumentException when its condition is false;
        // every current row has generation and frequency above zero, so these checks fire only if
        // a new row breaks that rule.
        Preconditions.checkArgument(generation > 0);
        Preconditions.checkArgument(frequency > 0);
        // Runs before the parse below; a non-empty string that is not in UUID form passes this
        // check and instead makes UUID.fromString throw IllegalArgumentException.
        Preconditions.checkArgument(!Strings2.isNullOrEmpty(uuid));
        
        this.generation = generation;
        this.frequency = frequency;
        // The string was produced by UUID.toString in fromUuid, so parsing it back round-trips to
        // a UUID equal to the caller's.
        this.uuid = UUID.fromString(uuid);
        this.flagged = flagged;
        this.nucleus = nucleus;
        this.solvent = solvent;
    }
    
    public int getGeneration() {
        return generation;
    }
    
    public int getFrequency() {
        return frequency;
    }
    
    /**
     * Two specs are equal when their UUIDs are, whatever their other fields; since the table maps
     * each UUID to one row, instances built by fromUuid with equal UUIDs also agree on every other
     * field.
     */
    @Override
    public boolean equals(Object obj) {
        
        // instanceof is false for null, so null and any non-DeviceSpec fall through to false.
        if (obj instanceof DeviceSpec) { 
            return Equality.equal(uuid, ((DeviceSpec) obj).uuid);
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals because it depends only on uuid; adding 13 shifts every hash by
        // the same amount and int addition wraps, so a UUID hash of Integer.MAX_VALUE gives
        // Integer.MIN_VALUE + 12.
        return uuid.hashCode() + 13;
    }
    
    /**
     * Builds a new object on every call and returns null for any UUID not in the table, so callers
     * must handle a null result.
     */
    public static DeviceSpec fromUuid(UUID uuid) {
        // Throws NullPointerException up front, before toString would be called on null.
        Preconditions.checkNotNull(uuid);
                
        // UUID.toString gives the lowercase 8-4-4-4-12 hex form that every case label uses, so a
        // UUID first parsed from uppercase text still matches.
        String uuidString = uuid.toString();
        
        // A string switch compares by hashCode and then equals; Java rejects duplicate labels at
        // compile time, so each UUID can map to at most one row.
        switch (uuidString) {

            // Rows for generations 1 to 9 come in groups of five, unflagged, with frequencies 400
            // to 800 in steps of 100; generation 1 has three such groups and generation 2 has two.
            case "8d832048-58fa-deb3-9a1d-53f245f12d92":
                return new DeviceSpec(1, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "1b88a7f6-2bd0-924b-f661-8b52639efa6f":
                return new DeviceSpec(1, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "24af2d9a-4ec9-02d0-9e94-ceb6dcb02b6e":
                return new DeviceSpec(1, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "be124b03-dabf-aa03-7a20-0ca734829f44":
                return new DeviceSpec(1, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "44ee1a5c-b716-3878-ae1d-c17bcfd36f2a":
                return new DeviceSpec(1, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            // Second generation 1 group with the same values as the group above; because the UUIDs
            // differ, its specs are never equal to those above.
            case "bc32fe96-93c8-a450-00d7-98f5950ff449":
                return new DeviceSpec(1, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "467cb36a-545d-df01-582b-49b67efade89":
                return new DeviceSpec(1, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "7ab60eba-be08-df81-8e8e-9adb6e625ea1":
                return new DeviceSpec(1, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "d09bfd63-44cf-4fcc-8b63-929d97770068":
                return new DeviceSpec(1, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "c02c6d3e-d106-a17a-848c-69e871c8366a":
                return new DeviceSpec(1, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            case "01a4964d-a469-0aab-45d7-937039f289cb":
                return new DeviceSpec(1, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "9f7f5318-c39c-7fd2-91b2-645581ea464f":
                return new DeviceSpec(1, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "6ea9247f-4b02-4262-1b4d-40d3a0104be1":
                return new DeviceSpec(1, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "b89199a3-d1b3-7fde-581b-6b6677515233":
                return new DeviceSpec(1, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "9f4927dd-0887-df05-5ece-37c249b56a09":
                return new DeviceSpec(1, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            // Generation 2 starts here; a UUID whose toString equals the label below yields
            // generation 2, frequency 400, flag false, Kind.H1 and Solvent.H2O.
            case "ebb73fed-69b0-b046-801b-906c96e2ca58":
                return new DeviceSpec(2, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "c7140976-68ad-32b3-f2b6-e796da2cbc1d":
                return new DeviceSpec(2, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "6abd77c2-86d2-172f-754b-954609c3b59e":
                return new DeviceSpec(2, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "80686a9b-db2a-7b77-8c34-99696de3bf22":
                return new DeviceSpec(2, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "7f868bd9-1673-c8b8-77f9-2d6a39a4c76d":
                return new DeviceSpec(2, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            case "2d113127-3037-87c0-8f32-b098630e051b":
                return new DeviceSpec(2, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "b21e0af4-852c-c1e5-d2b0-e91130947286":
                return new DeviceSpec(2, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "7ce2dab2-a81f-7506-76db-d4f53501d012":
                return new DeviceSpec(2, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "2298685e-06d9-feb4-3285-ee641b9f834b":
                return new DeviceSpec(2, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "d21bc442-18d9-8c57-c61d-fa45e17b77b7":
                return new DeviceSpec(2, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            case "0e542dac-9158-d559-5fe7-0166d3a8adfe":
                return new DeviceSpec(2, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "958e5798-9af0-6a09-781e-6d0be5f604b3":
                return new DeviceSpec(2, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "69339e1a-d68b-8251-ed7b-0b9ad23bc93d":
                return new DeviceSpec(2, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "c0f20826-3a74-7415-15c4-62cb12c50f43":
                return new DeviceSpec(2, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "24f6ab36-f824-9195-d0c3-aeadbfd0f6ca":
                return new DeviceSpec(2, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            // From generation 3 through 9 there is exactly one group of five rows per generation.
            case "5f082826-ac37-1b04-f3eb-9b1c6cca2c1a":
                return new DeviceSpec(3, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "ced89a28-4879-bad2-870f-abe29029d096":
                return new DeviceSpec(3, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "66a12847-a505-1689-abaf-fe72f926cd12":
                return new DeviceSpec(3, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "9b0558be-2faf-e1ba-ac5b-add5a9fee46c":
                return new DeviceSpec(3, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "0ff54ffb-723a-c598-9628-42a3461618b9":
                return new DeviceSpec(3, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            case "d2485d0c-5216-5238-57e6-93a1fdd5ebb0":
                return new DeviceSpec(4, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "940d2ed5-7683-f301-73b9-ea98984cddde":
                return new DeviceSpec(4, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "c069fdd7-8227-1bef-800c-66c01918c3d2":
                return new DeviceSpec(4, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "3c9f2ca7-b860-701b-4840-043da5cd1414":
                return new DeviceSpec(4, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "87ae0d8e-35d5-3461-d2e6-72c654bab4c0":
                return new DeviceSpec(4, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            case "97192580-a28e-c72b-2686-783e9c921463":
                return new DeviceSpec(5, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "9a5f32f9-f9db-9376-ce13-d88d58314400":
                return new DeviceSpec(5, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "4f1a0dcd-481f-b72c-d5ea-cfaccaac86ae":
                return new DeviceSpec(5, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "9e1db906-ef1e-c129-34bd-4587b60cb239":
                return new DeviceSpec(5, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "93547cdd-5dae-0f58-dcc9-b11c59e23b79":
                return new DeviceSpec(5, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            case "d523e99a-8309-5051-0e9c-e16f1850a106":
                return new DeviceSpec(6, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "45004a8c-63e2-318f-5fc2-696cba723768":
                return new DeviceSpec(6, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "61f4e049-2ce4-2e76-a4b9-f2b338f41408":
                return new DeviceSpec(6, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "fe28d573-109d-38ac-6307-8ae876321f31":
                return new DeviceSpec(6, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "157a8e3b-6fc3-a40d-e849-17a188db146f":
                return new DeviceSpec(6, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            case "7375ea3f-f3c0-4cf5-e3d1-c916b3f9499c":
                return new DeviceSpec(7, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "4cee320d-2b6e-3d51-0821-6e098066300e":
                return new DeviceSpec(7, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "318006fc-c2bd-7e0d-95b0-c9ade10a0538":
                return new DeviceSpec(7, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "0fb65530-fcce-1420-2b21-d8ca1cdf74f6":
                return new DeviceSpec(7, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "97246036-13fd-64c7-70b0-47f0f800b53a":
                return new DeviceSpec(7, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            case "78cca54a-210b-7a3f-66f1-ec3f8fce66a3":
                return new DeviceSpec(8, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "93421ef7-fca2-5cc5-426e-7bf70555a2bd":
                return new DeviceSpec(8, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "a32faf66-163b-9c5e-e1aa-28978e905432":
                return new DeviceSpec(8, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "364ee0f4-e7cb-4b03-9b5a-7b907ea02d30":
                return new DeviceSpec(8, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "30948367-4b12-7de3-57c4-199aea41e209":
                return new DeviceSpec(8, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            case "e7e47c86-9042-dab8-4888-7e79ad306941":
                return new DeviceSpec(9, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "23f56124-1aef-f230-e8c5-47f9afcdd036":
                return new DeviceSpec(9, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "623cb035-10e3-ae00-abd9-701ae049803e":
                return new DeviceSpec(9, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "7c0b26d4-d6f6-920e-4df4-c3d256174972":
                return new DeviceSpec(9, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "a32ea188-eac6-f2ed-007f-da5aa46fb171":
                return new DeviceSpec(9, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            // Generation 10 has four rows, starting at 500 rather than 400.
            case "7056af72-da57-026d-8361-609f6fe82cfc":
                return new DeviceSpec(10, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "dd8c21b3-56ef-88e3-ffbb-8938e0c089bb":
                return new DeviceSpec(10, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "a5f7f8cc-5ebe-8716-f7ec-886ef3dd7500":
                return new DeviceSpec(10, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "912dfb12-4c41-00d0-3c17-2c05203b7ca6":
                return new DeviceSpec(10, 800, uuidString, false, Kind.H1, Solvent.H2O);
            
            // Generation 11 rows from here on mix flagged and unflagged entries; this flagged
            // group covers 750, then 850 to 1000 in steps of 50.
            case "edc17d28-7946-8ea2-db42-3f8195433e80":
                return new DeviceSpec(11, 750, uuidString, true, Kind.H1, Solvent.H2O);
            case "dad27268-5f5c-3d2a-3844-14f8714f540e":
                return new DeviceSpec(11, 850, uuidString, true, Kind.H1, Solvent.H2O);    
            case "0f7a9927-0c68-5f66-2702-19be66e103eb":
                return new DeviceSpec(11, 900, uuidString, true, Kind.H1, Solvent.H2O);
            case "7ec76bc0-5098-a483-a080-27ec60167ca7":
                return new DeviceSpec(11, 950, uuidString, true, Kind.H1, Solvent.H2O);
            case "596af9a9-8d77-708a-5972-2148e5d7de13":
                return new DeviceSpec(11, 1000, uuidString, true, Kind.H1, Solvent.H2O);
                
            // Two more flagged generation 11 rows, at 1100 and 1200, the highest frequencies in
            // the table.
            case "694061b7-f987-81fb-209f-402076c93609":
                return new DeviceSpec(11, 1100, uuidString, true, Kind.H1, Solvent.H2O);
            case "4e8f6f36-217f-f807-5620-419c84289c70":
                return new DeviceSpec(11, 1200, uuidString, true, Kind.H1, Solvent.H2O);
                
            // Unflagged generation 11 group following the same 400 to 800 pattern as the earlier
            // generations.
            case "ac97d7d0-690e-510e-7868-bb515d918f82":
                return new DeviceSpec(11, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "28596dfd-0707-e904-7ef9-528c206db746":
                return new DeviceSpec(11, 500, uuidString, false, Kind.H1, Solvent.H2O);
            case "e1ae9781-3ad4-3330-d46d-58ea261e514c":
                return new DeviceSpec(11, 600, uuidString, false, Kind.H1, Solvent.H2O);
            case "555e6525-4ee9-aff1-b39a-93b79bdb5072":
                return new DeviceSpec(11, 700, uuidString, false, Kind.H1, Solvent.H2O);
            case "888adbbb-69af-dd01-4903-a04aaabe1704":
                return new DeviceSpec(11, 800, uuidString, false, Kind.H1, Solvent.H2O);
                
            // Flagged generation 11 rows with the lowest frequencies in the table, 60 to 125; they
            // are still positive, so the constructor check passes.
            case "1e661207-9593-ad21-321e-0a0de19fed48":
                return new DeviceSpec(11, 60, uuidString, true, Kind.H1, Solvent.H2O);
            case "127b4f54-64be-a81a-53a8-ce5f7d742e49":
                return new DeviceSpec(11, 80, uuidString, true, Kind.H1, Solvent.H2O);
            case "00c51623-6b5e-1610-28c6-65f5b08205a6":
                return new DeviceSpec(11, 90, uuidString, true, Kind.H1, Solvent.H2O);
            case "5c1b28a4-8d05-1a71-087f-826731696c14":
                return new DeviceSpec(11, 100, uuidString, true, Kind.H1, Solvent.H2O);
            case "4e0da2c6-42b5-e66a-64f5-75312b0427ca":
                return new DeviceSpec(11, 125, uuidString, true, Kind.H1, Solvent.H2O);
                
            // These two rows share generation 11 and frequency 400 and differ only in the flag,
            // yet the specs are unequal because their UUIDs differ.
            case "464cf052-8d9c-5cd8-987d-ea6dba706eb5": 
                return new DeviceSpec(11, 400, uuidString, false, Kind.H1, Solvent.H2O);
            case "0059cbe4-fa44-9096-3130-5ff8e192b178": 
                return new DeviceSpec(11, 400, uuidString, true, Kind.H1, Solvent.H2O);
                
            case "56cbf92d-8b91-cf67-7eb3-7f01a2ae8704": 
                // A lone unflagged generation 11 row at 300, outside the step-of-100 groups above.
                return new DeviceSpec(11, 300, uuidString, false, Kind.H1, Solvent.H2O); 
                
            // The only row that passes Kind.C13 instead of Kind.H1.
            case "5a51a7cc-105b-887f-5fd7-9126ae737ce5": 
                return new DeviceSpec(11, 100, uuidString, false, Kind.C13, Solvent.H2O);

            // Any UUID absent from the table, even a well-formed one, returns null here rather
            // than throwing.
            default:
                return null;
        }
    }
}

/*
 * Draws a CIE 1976 u′v′ chromaticity diagram as an Android view built from three bitmaps that
 * onDraw stacks: a background of coloured dots inside a black border, a grid layer with axis
 * labels, and a data layer with one marker and its text. drawBackground samples a u′v′ grid on a
 * background coroutine and drops the points that fall outside the border. It then draws dots,
 * mClearPaint strokes and the border on the main thread, calls drawGridLayer and sets initialFlag.
 * drawData turns X, Y and Z into xy and then into u′v′, maps them to pixels and rebuilds only the
 * data layer. Every layer maps u′ by dividing by xW and v′ by dividing by yW over the same padded
 * area, so all three must agree on xPad, yPad and the view size.
 */
package com.landetor.nobiscolorimetry.ciediagrams

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet

import com.landetor.nobiscolorimetry.others.StrProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * CIEView for CIE1976, which displays the chromaticity of the data as u', v'.
 *
 */



class CIE1976(context: Context, attributeSet: AttributeSet) : CIEDiagram(context,attributeSet){
    /**
     * The u′ value drawn at the right edge of the plot area. Every layer divides u′ by this before
     * scaling by mWidth - xPad, so u′ = 0.65 lands at mWidth and u′ = 0.325 lands halfway across.
     */
    private val xW: Float = 0.65f
    /**
     * The v′ value drawn at the top edge. y = (1 - v′/yW) * (mHeight - yPad), so v′ = 0.8 maps to
     * y = 0 and v′ = 0 maps to the bottom axis line at mHeight - yPad.
     */
    private val yW: Float = 0.80f
    /**
     * The last u′ and v′ computed by drawData. drawDataLayer prints them and getuv returns them;
     * both stay 0 until drawData has run once.
     */
    private var uData = 0f
    private var vData = 0f

    /**
     * Border points in drawing order, paired by index with vBorden. drawBackground joins each
     * index to the next with a black line and reuses the same points, offset, for the mClearPaint
     * strokes. Each array has 471 entries, so every i + 1 used there stays in range.
     */
    internal val uBorden = Array(471) { 0.0 }
    internal val vBorden = Array(471) { 0.0 }
    /**
     * Fills both tables when the view is constructed, before any layer can be drawn. The pair
     * uBorden[0], vBorden[0], about (0.2589, 0.0176), is also the start of the straight chromaline
     * and of the line that rejects samples in drawBackground.
     */
    init {
        uBorden[0] = 0.2588991036746680000
        uBorden[1] = 0.2587800178877820000
        uBorden[2] = 0.2586498008514500000
        uBorden[3] = 0.2585207353191640000
        uBorden[4] = 0.2583966716334610000
        uBorden[5] = 0.2582781310478300000
        uBorden[6] = 0.2581668748166090000
        uBorden[7] = 0.2580579047051720000
        uBorden[8] = 0.2579527886459190000
        uBorden[9] = 0.2578502940773170000
        uBorden[10] = 0.2577520908511210000
        uBorden[11] = 0.2576580932976760000
        uBorden[12] = 0.2575679624030560000
        uBorden[13] = 0.2574753952641270000
        uBorden[14] = 0.2573794162803780000
        uBorden[15] = 0.2572789554925540000
        uBorden[16] = 0.2571734644299820000
        uBorden[17] = 0.2570724872796990000
        uBorden[18] = 0.2569873440127450000
        uBorden[19] = 0.2569184129583320000
        uBorden[20] = 0.2568644922960720000
        uBorden[21] = 0.2568245388346650000
        uBorden[22] = 0.2567893403355300000
        uBorden[23] = 0.2567524809434780000
        uBorden[24] = 0.2567129834498630000
        uBorden[25] = 0.2566720604656170000
        uBorden[26] = 0.2566314503780760000
        uBorden[27] = 0.2565887207297050000
        uBorden[28] = 0.2565364503229780000
        uBorden[29] = 0.2564745646187700000
        uBorden[30] = 0.2564024639869470000
        uBorden[31] = 0.2563128966304660000
        uBorden[32] = 0.2562177478414980000
        uBorden[33] = 0.2561266186286370000
        uBorden[34] = 0.2560496270742470000
        uBorden[35] = 0.2559923538582480000
        uBorden[36] = 0.2559475342514250000
        uBorden[37] = 0.2559049716682330000
        uBorden[38] = 0.2558645964272440000
        uBorden[39] = 0.2558174191330420000
        uBorden[40] = 0.2557639741929770000
        uBorden[41] = 0.2556998727336440000
        uBorden[42] = 0.2556195939904210000
        uBorden[43] = 0.2555176189028800000
        uBorden[44] = 0.2553972835977910000
        uBorden[45] = 0.2552630550098880000
        uBorden[46] = 0.2551115543255700000
        uBorden[47] = 0.2549489159622780000
        uBorden[48] = 0.2547869057249660000
        uBorden[49] = 0.2546355491649150000
        uBorden[50] = 0.2544976209559390000
        uBorden[51] = 0.2543558451382860000
        uBorden[52] = 0.2542001504003300000
        uBorden[53] = 0.2540261049949800000
        uBorden[54] = 0.2538398376057160000
        uBorden[55] = 0.2536452280215870000
        uBorden[56] = 0.2534461974670410000
        uBorden[57] = 0.2532238447751430000
        uBorden[58] = 0.2529521840086080000
        uBorden[59] = 0.2526174609285570000
        uBorden[60] = 0.2522165530585890000
        uBorden[61] = 0.2517624222460770000
        uBorden[62] = 0.2512735018306240000
        uBorden[63] = 0.2507560300694030000
        uBorden[64] = 0.2502096193840160000
        uBorden[65] = 0.2496289667576200000
        uBorden[66] = 0.2490126622316400000
        uBorden[67] = 0.2483565863805110000
        uBorden[68] = 0.2476544744875930000
        uBorden[69] = 0.2468979615957910000
        uBorden[70] = 0.2460842157721330000
        uBorden[71] = 0.2452023492283820000
        uBorden[72] = 0.2442562463683900000
        uBorden[73] = 0.2432546875679750000
        uBorden[74] = 0.2422021217003130000
        uBorden[75] = 0.2411009208770900000
        uBorden[76] = 0.2399501779667250000
        uBorden[77] = 0.2387411133925710000
        uBorden[78] = 0.2374717211006330000
        uBorden[79] = 0.2361433296376960000
        uBorden[80] = 0.2347508738263310000
        uBorden[81] = 0.2332931287122230000
        uBorden[82] = 0.2317645688903530000
        uBorden[83] = 0.2301510440559320000
        uBorden[84] = 0.2284464537382910000
        uBorden[85] = 0.2266446172167190000
        uBorden[86] = 0.2247384756868610000
        uBorden[87] = 0.2227293868537900000
        uBorden[88] = 0.2206206952682990000
        uBorden[89] = 0.2184148775572270000
        uBorden[90] = 0.2161178099447500000
        uBorden[91] = 0.2137359388317290000
        uBorden[92] = 0.2112713125619100000
        uBorden[93] = 0.2087137660577700000
        uBorden[94] = 0.2060559625246960000
        uBorden[95] = 0.2032845155188140000
        uBorden[96] = 0.2003883510741900000
        uBorden[97] = 0.1973688499778800000
        uBorden[98] = 0.1942359020729970000
        uBorden[99] = 0.1909981355531630000
        uBorden[100] = 0.1876607454548060000
        uBorden[101] = 0.1842286891178870000
        uBorden[102] = 0.1806835112628830000
        uBorden[103] = 0.1769891577109380000
        uBorden[104] = 0.1731056410178860000
        uBorden[105] = 0.1689804841214860000
        uBorden[106] = 0.1645574534879210000
        uBorden[107] = 0.1598299151096340000
        uBorden[108] = 0.1548152030385930000
        uBorden[109] = 0.1495512706226010000
        uBorden[110] = 0.1440970569454930000
        uBorden[111] = 0.1385004723330290000
        uBorden[112] = 0.1327544527447900000
        uBorden[113] = 0.1268645802465820000
        uBorden[114] = 0.1208357441337190000
        uBorden[115] = 0.1146702213591260000
        uBorden[116] = 0.1083933685426550000
        uBorden[117] = 0.1020408973753080000
        uBorden[118] = 0.0956412084630621000
        uBorden[119] = 0.0892206672452192000
        uBorden[120] = 0.0828094287406607000
        uBorden[121] = 0.0764272737644922000
        uBorden[122] = 0.0701118839134439000
        uBorden[123] = 0.0639141483977281000
        uBorden[124] = 0.0578983780459682000
        uBorden[125] = 0.0521362618150030000
        uBorden[126] = 0.0466963293764811000
        uBorden[127] = 0.0415930394978206000
        uBorden[128] = 0.0368139225814663000
        uBorden[129] = 0.0323408579432130000
        uBorden[130] = 0.0281541278940848000
        uBorden[131] = 0.0242519700969525000
        uBorden[132] = 0.0206639348824862000
        uBorden[133] = 0.0174013488840034000
        uBorden[134] = 0.0144704044597519000
        uBorden[135] = 0.0118701929134038000
        uBorden[136] = 0.0095962069050321300
        uBorden[137] = 0.0076349384319278200
        uBorden[138] = 0.0059704818255372000
        uBorden[139] = 0.0045847348810095900
        uBorden[140] = 0.0034592799801794400
        uBorden[141] = 0.0025799841260165200
        uBorden[142] = 0.0019430744938888800
        uBorden[143] = 0.0015437997945218800
        // Index 144 holds the smallest u′ in the table. The clearing passes in drawBackground
        // switch from a downward offset to an upward offset at this index.
        uBorden[144] = 0.0013735189623812200
        uBorden[145] = 0.0014226520940985400
        uBorden[146] = 0.0016740104295966200
        uBorden[147] = 0.0021200170913372600
        uBorden[148] = 0.0027620717889705200
        uBorden[149] = 0.0036004159680808200
        uBorden[150] = 0.0046331819337304700
        uBorden[151] = 0.0058480167402194800
        uBorden[152] = 0.0072273153791968700
        uBorden[153] = 0.0087619155931930600
        uBorden[154] = 0.0104443527938166000
        uBorden[155] = 0.0122692256922361000
        uBorden[156] = 0.0142294371166429000
        uBorden[157] = 0.0163083524788293000
        uBorden[158] = 0.0184895975366318000
        uBorden[159] = 0.0207613964245437000
        uBorden[160] = 0.0231163770923180000
        uBorden[161] = 0.0255517839117463000
        uBorden[162] = 0.0280639371761205000
        uBorden[163] = 0.0306463871902232000
        uBorden[164] = 0.0332925789368488000
        uBorden[165] = 0.0359954413320593000
        uBorden[166] = 0.0387525214700093000
        uBorden[167] = 0.0415551624679971000
        uBorden[168] = 0.0443850518932816000
        uBorden[169] = 0.0472273218485690000
        uBorden[170] = 0.0500681017050182000
        uBorden[171] = 0.0529008397705216000
        uBorden[172] = 0.0557343027204509000
        uBorden[173] = 0.0585777448704538000
        uBorden[174] = 0.0614388422689929000
        uBorden[175] = 0.0643252561574334000
        uBorden[176] = 0.0672393898375065000
        uBorden[177] = 0.0701816633550951000
        uBorden[178] = 0.0731576207697830000
        uBorden[179] = 0.0761717247797666000
        uBorden[180] = 0.0792291154059949000
        uBorden[181] = 0.0823337983222514000
        uBorden[182] = 0.0854874621622043000
        uBorden[183] = 0.0886912115912554000
        uBorden[184] = 0.0919476060296590000
        uBorden[185] = 0.0952569716078491000
        uBorden[186] = 0.0986224336607885000
        uBorden[187] = 0.1020465296387890000
        uBorden[188] = 0.1055327439791760000
        uBorden[189] = 0.1090837961383340000
        uBorden[190] = 0.1127018872831660000
        uBorden[191] = 0.1163921597010810000
        uBorden[192] = 0.1201544785701680000
        uBorden[193] = 0.1239906231577910000
        uBorden[194] = 0.1279026530574300000
        uBorden[195] = 0.1318925469996920000
        uBorden[196] = 0.1359654514760770000
        uBorden[197] = 0.1401228202435050000
        uBorden[198] = 0.1443655766713040000
        uBorden[199] = 0.1486938564476270000
        uBorden[200] = 0.1531113319834770000
        uBorden[201] = 0.1576216721715950000
        uBorden[202] = 0.1622233254527500000
        uBorden[203] = 0.1669192977497600000
        uBorden[204] = 0.1717111386541810000
        uBorden[205] = 0.1766015555295360000
        uBorden[206] = 0.1815928480097260000
        uBorden[207] = 0.1866844410504400000
        uBorden[208] = 0.1918777841118900000
        uBorden[209] = 0.1971730332820520000
        uBorden[210] = 0.2025727711781020000
        uBorden[211] = 0.2080783184343510000
        uBorden[212] = 0.2136893072304260000
        uBorden[213] = 0.2194057746507450000
        uBorden[214] = 0.2252282415526700000
        uBorden[215] = 0.2311562010478370000
        uBorden[216] = 0.2371892401975030000
        uBorden[217] = 0.2433260815583780000
        uBorden[218] = 0.2495648311034700000
        uBorden[219] = 0.2559024197018230000
        uBorden[220] = 0.2623384335024290000
        uBorden[221] = 0.2688730494229500000
        uBorden[222] = 0.2755033203496630000
        uBorden[223] = 0.2822271965373110000
        uBorden[224] = 0.2890388248489550000
        uBorden[225] = 0.2959337740034340000
        uBorden[226] = 0.3029041708547270000
        uBorden[227] = 0.3099476247572940000
        uBorden[228] = 0.3170596544574440000
        uBorden[229] = 0.3242377942418240000
        uBorden[230] = 0.3314761136186220000
        uBorden[231] = 0.3387748711341330000
        uBorden[232] = 0.3461166088183180000
        uBorden[233] = 0.3534706192189300000
        uBorden[234] = 0.3608050193877660000
        uBorden[235] = 0.3680854590392270000
        uBorden[236] = 0.3752817151115330000
        uBorden[237] = 0.3824009128058890000
        uBorden[238] = 0.3894640652339810000
        uBorden[239] = 0.3964930507229230000
        uBorden[240] = 0.4035105274961400000
        uBorden[241] = 0.4105270855983890000
        uBorden[242] = 0.4175188520365450000
        uBorden[243] = 0.4244486495876560000
        uBorden[244] = 0.4312817194958150000
        uBorden[245] = 0.4379749991301080000
        uBorden[246] = 0.4445029211859270000
        uBorden[247] = 0.4508734754278840000
        uBorden[248] = 0.4570951877709640000
        uBorden[249] = 0.4631770575902250000
        uBorden[250] = 0.4691283732316010000
        uBorden[251] = 0.4749446148602590000
        uBorden[252] = 0.4806162621882720000
        uBorden[253] = 0.4861357782300920000
        uBorden[254] = 0.4914976640658640000
        uBorden[255] = 0.4966975277196230000
        uBorden[256] = 0.5017303021927940000
        uBorden[257] = 0.5065965734132040000
        uBorden[258] = 0.5112961291776930000
        uBorden[259] = 0.5158331768334240000
        uBorden[260] = 0.5202117845787590000
        uBorden[261] = 0.5244363645713360000
        uBorden[262] = 0.5285145079679340000
        uBorden[263] = 0.5324532503654290000
        uBorden[264] = 0.5362557907222620000
        uBorden[265] = 0.5399244759556100000
        uBorden[266] = 0.5434600142328810000
        uBorden[267] = 0.5468689105076060000
        uBorden[268] = 0.5501656552070110000
        uBorden[269] = 0.5533655651511870000
        uBorden[270] = 0.5564859345251480000
        uBorden[271] = 0.5595327648049390000
        uBorden[272] = 0.5625009401405580000
        uBorden[273] = 0.5653835215763160000
        uBorden[274] = 0.5681751433885080000
        uBorden[275] = 0.5708734852343080000
        uBorden[276] = 0.5734807352023070000
        uBorden[277] = 0.5759995817691570000
        uBorden[278] = 0.5784293680184960000
        uBorden[279] = 0.5807688201783760000
        uBorden[280] = 0.5830209233281590000
        uBorden[281] = 0.5851905922364980000
        uBorden[282] = 0.5872765028043710000
        uBorden[283] = 0.5892734277541740000
        uBorden[284] = 0.5911754391062250000
        uBorden[285] = 0.5929758030652950000
        uBorden[286] = 0.5946630840718330000
        uBorden[287] = 0.5962450280536310000
        uBorden[288] = 0.5977306627681760000
        uBorden[289] = 0.5991354053927940000
        uBorden[290] = 0.6004757540768290000
        uBorden[291] = 0.6017680422938580000
        uBorden[292] = 0.6030047590904850000
        uBorden[293] = 0.6041854237749880000
        uBorden[294] = 0.6053043886114980000
        uBorden[295] = 0.6063637756359450000
        uBorden[296] = 0.6073631495768960000
        uBorden[297] = 0.6083125422427680000
        uBorden[298] = 0.6092037788690870000
        uBorden[299] = 0.6100338843617780000
        uBorden[300] = 0.6107972623406160000
        uBorden[301] = 0.6114935675580170000
        uBorden[302] = 0.6121251176319260000
        uBorden[303] = 0.6127021833856080000
        uBorden[304] = 0.6132377519582770000
        uBorden[305] = 0.6137475303027190000
        uBorden[306] = 0.6142525955044850000
        uBorden[307] = 0.6147476332409000000
        uBorden[308] = 0.6152326094725560000
        uBorden[309] = 0.6156995277673310000
        uBorden[310] = 0.6161430172525900000
        uBorden[311] = 0.6165603486389190000
        uBorden[312] = 0.6169594338430430000
        uBorden[313] = 0.6173402239201920000
        uBorden[314] = 0.6177080043997870000
        uBorden[315] = 0.6180760845680270000
        uBorden[316] = 0.6184498058428170000
        uBorden[317] = 0.6188265090755590000
        uBorden[318] = 0.6192062013356380000
        uBorden[319] = 0.6195781807858190000
        uBorden[320] = 0.6199424280064800000
        uBorden[321] = 0.6203016054420390000
        uBorden[322] = 0.6206557006774750000
        uBorden[323] = 0.6210047014588450000
        uBorden[324] = 0.6213351574299200000
        uBorden[325] = 0.6216335806299860000
        uBorden[326] = 0.6218918347699430000
        uBorden[327] = 0.6221017745322610000
        uBorden[328] = 0.6222767985396600000
        uBorden[329] = 0.6224249484979110000
        uBorden[330] = 0.6225569773701190000
        uBorden[331] = 0.6226863490034060000
        uBorden[332] = 0.6228049720472850000
        uBorden[333] = 0.6229155350439440000
        uBorden[334] = 0.6230153345094310000
        uBorden[335] = 0.6231016652416430000
        uBorden[336] = 0.6231799166374360000
        uBorden[337] = 0.6232554824966060000
        uBorden[338] = 0.6233202632345890000
        // The last distinct point, about (0.6234, 0.5065). It lies close to the far end of the
        // chromaline at (0.6243, 0.5065).
        uBorden[339] = 0.6233661551776070000

        // Pads the rest of the table with the last point. Without this, entries 340 to 470 would
        // stay 0.0, and the final border segments would run to u′ = 0, v′ = 0, the bottom-left
        // corner of the plot. Index 339 is rewritten with the value it already holds.
        for (i in 339..470){
            uBorden[i] = 0.623366155177607
        }

        // Uses the same index order as uBorden, so each pair (uBorden[i], vBorden[i]) is one
        // border point.
        vBorden[0] =0.01756594140704500
        vBorden[1] =0.01753902168727650
        vBorden[2] =0.01751526608930050
        vBorden[3] =0.01748827147795970
        vBorden[4] =0.01746131688122680
        vBorden[5] =0.01743765551562070
        vBorden[6] =0.01740755267274850
        vBorden[7] =0.01737096920453460
        vBorden[8] =0.01733766535364280
        vBorden[9] =0.01732063053007640
        vBorden[10] =0.01731987718438190
        vBorden[11] =0.01734515009538520
        vBorden[12] =0.01737369776502790
        vBorden[13] =0.01736648802912250
        vBorden[14] =0.01730727132414890
        vBorden[15] =0.01718952484995380
        vBorden[16] =0.01700995242388960
        vBorden[17] =0.01681734385369810
        vBorden[18] =0.01665080980617750
        vBorden[19] =0.01653315925737430
        vBorden[20] =0.01647743702016420
        vBorden[21] =0.01647714531871450
        vBorden[22] =0.01650617916821870
        vBorden[23] =0.01653519786699710
        vBorden[24] =0.01654792459509690
        vBorden[25] =0.01653135459089980
        vBorden[26] =0.01647573557395860
        vBorden[27] =0.01640707635613690
        vBorden[28] =0.01635136062174560
        vBorden[29] =0.01631835922372350
        vBorden[30] =0.01631458247429900
        vBorden[31] =0.01634647575449400
        vBorden[32] =0.01638485246515830
        vBorden[33] =0.01640697075019410
        vBorden[34] =0.01639339426592550
        vBorden[35] =0.01633765444572110
        vBorden[36] =0.01624619428611890
        vBorden[37] =0.01614822212813540
        vBorden[38] =0.01605350282385850
        vBorden[39] =0.01597826038843290
        vBorden[40] =0.01592576607682350
        vBorden[41] =0.01588948115904610
        vBorden[42] =0.01586611245385250
        vBorden[43] =0.01585236477812960
        vBorden[44] =0.01584826154537330
        vBorden[45] =0.01585057563684460
        vBorden[46] =0.01586905274711010
        vBorden[47] =0.01590047370645250
        vBorden[48] =0.01592537994739110
        vBorden[49] =0.01593400887070700
        vBorden[50] =0.01592333675215690
        vBorden[51] =0.01590931377789710
        vBorden[52] =0.01591147023695420
        vBorden[53] =0.01593302578211040
        vBorden[54] =0.01597076136325110
        vBorden[55] =0.01602794877482750
        vBorden[56] =0.01609809689142230
        vBorden[57] =0.01620707157395820
        vBorden[58] =0.01636763721441970
        vBorden[59] =0.01659583959342580
        vBorden[60] =0.01689149171758490
        vBorden[61] =0.01724151875652540
        vBorden[62] =0.01763615430000200
        vBorden[63] =0.01807203705593560
        vBorden[64] =0.01855544185125280
        vBorden[65] =0.01909254613454820
        vBorden[66] =0.01968305615634570
        vBorden[67] =0.02032983830623810
        vBorden[68] =0.02103247684425910
        vBorden[69] =0.02179689500675240
        vBorden[70] =0.02262258819895050
        vBorden[71] =0.02351847365629770
        vBorden[72] =0.02448394828588030
        vBorden[73] =0.02551842399106720
        vBorden[74] =0.02662438609213720
        vBorden[75] =0.02781050257829690
        vBorden[76] =0.02907582723172000
        vBorden[77] =0.03042860687482690
        vBorden[78] =0.03185210377791030
        vBorden[79] =0.03333910702054120
        vBorden[80] =0.03488237612226720
        vBorden[81] =0.03647786158882780
        vBorden[82] =0.03813976308068950
        vBorden[83] =0.03988480554564450
        vBorden[84] =0.04172033160876260
        vBorden[85] =0.04365938805038920
        vBorden[86] =0.04570857597873600
        vBorden[87] =0.04786839543384230
        vBorden[88] =0.05013332016247460
        vBorden[89] =0.05250071185644540
        vBorden[90] =0.05496213064530700
        vBorden[91] =0.05751214416547790
        vBorden[92] =0.06015951479719530
        vBorden[93] =0.06292353293735000
        vBorden[94] =0.06582544419348700
        vBorden[95] =0.06888798381640640
        vBorden[96] =0.07213811964988160
        vBorden[97] =0.07558252863163570
        vBorden[98] =0.07922461897226620
        vBorden[99] =0.08306701504687380
        vBorden[100] =0.08711931109370130
        vBorden[101] =0.09138211297971030
        vBorden[102] =0.09590004889373120
        vBorden[103] =0.10076077311341300
        vBorden[104] =0.10605404731029900
        vBorden[105] =0.11189596270290500
        vBorden[106] =0.11839572845043500
        vBorden[107] =0.12558177731410700
        vBorden[108] =0.13343915318532900
        vBorden[109] =0.14193154943579700
        vBorden[110] =0.15099175712544300
        vBorden[111] =0.16056814508520000
        vBorden[112] =0.17068645328832900
        vBorden[113] =0.18136512497542000
        vBorden[114] =0.19261330761812900
        vBorden[115] =0.20444721951342000
        vBorden[116] =0.21685967189536100
        vBorden[117] =0.22978860290467500
        vBorden[118] =0.24315118716936600
        vBorden[119] =0.25686258815203000
        vBorden[120] =0.27083047986365000
        vBorden[121] =0.28498367576201700
        vBorden[122] =0.29929710038007000
        vBorden[123] =0.31373291812646400
        vBorden[124] =0.32823193410479100
        vBorden[125] =0.34270850407037100
        vBorden[126] =0.35704927184067500
        vBorden[127] =0.37116612813651700
        vBorden[128] =0.38500573586598100
        vBorden[129] =0.39851860758033100
        vBorden[130] =0.41166270993792800
        vBorden[131] =0.42438552641091700
        vBorden[132] =0.43661447160528700
        vBorden[133] =0.44829214056975800
        vBorden[134] =0.45937626314725800
        vBorden[135] =0.46983991936769200
        vBorden[136] =0.47966473419529600
        vBorden[137] =0.48886919559531400
        vBorden[138] =0.49748689951832600
        vBorden[139] =0.50554579614472600
        vBorden[140] =0.51306939100494000
        vBorden[141] =0.52006199350878500
        vBorden[142] =0.52652774979418400
        vBorden[143] =0.53250072692732700
        vBorden[144] =0.53802760637122400
        vBorden[145] =0.54316324241545600
        vBorden[146] =0.54795214765881700
        vBorden[147] =0.55240711523021200
        vBorden[148] =0.55653585437505500
        vBorden[149] =0.56034440459262700
        vBorden[150] =0.56383803170940400
        vBorden[151] =0.56703543471541500
        vBorden[152] =0.56994792979847700
        vBorden[153] =0.57257301636486000
        vBorden[154] =0.57491149986252400
        vBorden[155] =0.57696687511171200
        vBorden[156] =0.57875515341504300
        vBorden[157] =0.58030160934686700
        vBorden[158] =0.58162431454069700
        vBorden[159] =0.58274077444153700
        vBorden[160] =0.58366713250772000
        vBorden[161] =0.58441613038687400
        vBorden[162] =0.58501126089582900
        vBorden[163] =0.58548062478076800
        vBorden[164] =0.58584918591431300
        vBorden[165] =0.58613968511516700
        vBorden[166] =0.58636441598264800
        vBorden[167] =0.58652922112957800
        vBorden[168] =0.58664272404447900
        vBorden[169] =0.58671395523229700
        vBorden[170] =0.58675031089908800
        vBorden[171] =0.58675895577026300
        vBorden[172] =0.58674212952724400
        vBorden[173] =0.58669827372686900
        vBorden[174] =0.58662626220447900
        vBorden[175] =0.58652498341642600
        vBorden[176] =0.58639571271641800
        vBorden[177] =0.58624067353310900
        vBorden[178] =0.58606005913032800
        vBorden[179] =0.58585425323277700
        vBorden[180] =0.58562339360225400
        vBorden[181] =0.58536781191114300
        vBorden[182] =0.58508853374503700
        vBorden[183] =0.58478605388272600
        vBorden[184] =0.58446129266717700
        vBorden[185] =0.58411456713945400
        vBorden[186] =0.58374658155650100
        vBorden[187] =0.58335766447288700
        vBorden[188] =0.58294818135533800
        vBorden[189] =0.58251914106652100
        vBorden[190] =0.58207099676322700
        vBorden[191] =0.58160343431510500
        vBorden[192] =0.58111712849988100
        vBorden[193] =0.58061265336387300
        vBorden[194] =0.58009021696692500
        vBorden[195] =0.57954952621573700
        vBorden[196] =0.57899087447744600
        vBorden[197] =0.57841425454360000
        vBorden[198] =0.57782028957285100
        vBorden[199] =0.57720919932999000
        vBorden[200] =0.57658141695550200
        vBorden[201] =0.57593629372438200
        vBorden[202] =0.57527471940732100
        vBorden[203] =0.57459615872410800
        vBorden[204] =0.57390048495850500
        vBorden[205] =0.57318759551392900
        vBorden[206] =0.57245726518121000
        vBorden[207] =0.57170970664542000
        vBorden[208] =0.57094483261024100
        vBorden[209] =0.57016255284208100
        vBorden[210] =0.56936281967473400
        vBorden[211] =0.56854558299779200
        vBorden[212] =0.56771105353627700
        vBorden[213] =0.56685896313730400
        vBorden[214] =0.56599024867990200
        vBorden[215] =0.56510430937151300
        vBorden[216] =0.56420203862435600
        vBorden[217] =0.56328316389876200
        vBorden[218] =0.56234883458732100
        vBorden[219] =0.56139973455900600
        vBorden[220] =0.56043661986250500
        vBorden[221] =0.55945972405280300
        vBorden[222] =0.55846858208568000
        vBorden[223] =0.55746469945471100
        vBorden[224] =0.55644803505849800
        vBorden[225] =0.55541951161614000
        vBorden[226] =0.55438033333525700
        vBorden[227] =0.55333062987967100
        vBorden[228] =0.55227057996740300
        vBorden[229] =0.55120003531400300
        vBorden[230] =0.55011856525238500
        vBorden[231] =0.54902632248787000
        vBorden[232] =0.54792533580656400
        vBorden[233] =0.54682228585326700
        vBorden[234] =0.54572168187885300
        vBorden[235] =0.54463059007969700
        vBorden[236] =0.54355331825915100
        vBorden[237] =0.54248911161441300
        vBorden[238] =0.54143428894386900
        vBorden[239] =0.54038444205294400
        vBorden[240] =0.53933673733690400
        vBorden[241] =0.53828842225353400
        vBorden[242] =0.53724364677340500
        vBorden[243] =0.53620858158633500
        vBorden[244] =0.53518845350942300
        vBorden[245] =0.53419064725720500
        vBorden[246] =0.53321903099797500
        vBorden[247] =0.53227212260597500
        vBorden[248] =0.53134803574846300
        vBorden[249] =0.53044447738008800
        vBorden[250] =0.52955939854180400
        vBorden[251] =0.52869216513292400
        vBorden[252] =0.52784511036642900
        vBorden[253] =0.52701965163823700
        vBorden[254] =0.52621691122724800
        vBorden[255] =0.52543818422635400
        vBorden[256] =0.52468455429650100
        vBorden[257] =0.52395526673808600
        vBorden[258] =0.52325067534239500
        vBorden[259] =0.52257115259003000
        vBorden[260] =0.52191609856207200
        vBorden[261] =0.52128554175776100
        vBorden[262] =0.52067767819311200
        vBorden[263] =0.52009111653844200
        vBorden[264] =0.51952503418041400
        vBorden[265] =0.51897907675709000
        vBorden[266] =0.51845243922873100
        vBorden[267] =0.51794378520613000
        vBorden[268] =0.51745162879658200
        vBorden[269] =0.51697365345012100
        vBorden[270] =0.51650765414009000
        vBorden[271] =0.51605233438116200
        vBorden[272] =0.51560811458076900
        vBorden[273] =0.51517674292241900
        vBorden[274] =0.51475866537607400
        vBorden[275] =0.51435494586938800
        vBorden[276] =0.51396417655024000
        vBorden[277] =0.51358667130474000
        vBorden[278] =0.51322289152982400
        vBorden[279] =0.51287230325792600
        vBorden[280] =0.51253518540065900
        vBorden[281] =0.51221043749969500
        vBorden[282] =0.51189825797770000
        vBorden[283] =0.51159979828213100
        vBorden[284] =0.51131521322346000
        vBorden[285] =0.51104624842536200
        vBorden[286] =0.51079462117757300
        vBorden[287] =0.51055880067434100
        vBorden[288] =0.51033743219074900
        vBorden[289] =0.51012857427779400
        vBorden[290] =0.50992863688847600
        vBorden[291] =0.50973479365592100
        vBorden[292] =0.50954928613642700
        vBorden[293] =0.50937218643375200
        vBorden[294] =0.50920434170827500
        vBorden[295] =0.50904543365460800
        vBorden[296] =0.50889552756346600
        vBorden[297] =0.50875311866358500
        vBorden[298] =0.50861943316963700
        vBorden[299] =0.50849491734573300
        vBorden[300] =0.50838041064890800
        vBorden[301] =0.50827596486629700
        vBorden[302] =0.50818123235521100
        vBorden[303] =0.50809467249215900
        vBorden[304] =0.50801433720625800
        vBorden[305] =0.50793787045459200
        vBorden[306] =0.50786211067432700
        vBorden[307] =0.50778785501386500
        vBorden[308] =0.50771510857911700
        vBorden[309] =0.50764507083490000
        vBorden[310] =0.50757854741211200
        vBorden[311] =0.50751594770416200
        vBorden[312] =0.50745608492354300
        vBorden[313] =0.50739896641197100
        vBorden[314] =0.50734379934003200
        vBorden[315] =0.50728858731479600
        vBorden[316] =0.50723252912357700
        vBorden[317] =0.50717602363866600
        vBorden[318] =0.50711906979965400
        vBorden[319] =0.50706327288212700
        vBorden[320] =0.50700863579902800
        vBorden[321] =0.50695475918369400
        vBorden[322] =0.50690164489837900
        vBorden[323] =0.50684929478117400
        vBorden[324] =0.50679972638551200
        vBorden[325] =0.50675496290550200
        vBorden[326] =0.50671622478450900
        vBorden[327] =0.50668473382016100
        vBorden[328] =0.50665848021905100
        vBorden[329] =0.50663625772531300
        vBorden[330] =0.50661645339448200
        vBorden[331] =0.50659704764948900
        vBorden[332] =0.50657925419290700
        vBorden[333] =0.50656266974340800
        vBorden[334] =0.50654769982358500
        vBorden[335] =0.50653475021375400
        vBorden[336] =0.50652301250438500
        vBorden[337] =0.50651167762550900
        vBorden[338] =0.50650196051481200
        // Pads vBorden the same way, starting one index after the last explicit entry. Indices 339
        // to 470 then all repeat one point.
        for (i in 339..470){
            vBorden[i] = 0.506495076723359
        }
    }

    /**
     * Stacks the three bitmaps over whatever the superclass drew: background first, then grid,
     * then data, so the marker and text sit on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // initialFlag is false from the start of each drawBackground call until its main-thread
        // part finishes. During that time no layer is shown, not even a data layer that already
        // exists.
        if (!initialFlag) return
        if (bitmap != null) canvas.drawBitmap(bitmap!!, 0f, 0f, null)
        if (bitmapGridLayer != null) canvas.drawBitmap(bitmapGridLayer!!, 0f, 0f, null)
        if (bitmapDataLayer != null) canvas.drawBitmap(bitmapDataLayer!!, 0f, 0f, null)



    }



    /**
     * Recomputes the padding from the current grid text size and rebuilds only when its integer
     * part changes; otherwise it just requests a redraw of the existing bitmaps. The padding is
     * the width of "-1.0 " plus a fifth of a space, which reserves room for the labels left of the
     * axis.
     */
    override fun autoPadding(){
        val targetPadding: Float = (mGridTextPaint.measureText("-1.0 ")) + (mGridTextPaint.measureText(" ") * 0.2f)
        // For an integer x = 5q + r, x % 5 + x gives 5q + 2r, which is different for every
        // non-negative x. The test is therefore the same as comparing integer parts. Example: a
        // target of 47.3 gives 47 % 5 + 47 = 49 and an xPad of 48.0 gives 48 % 5 + 48 = 51, so the
        // padding is replaced.
        if ((targetPadding.toInt() % 5 + targetPadding.toInt()) != (xPad.toInt() % 5 + xPad.toInt())) {
            xPad = targetPadding
            // yPad is set equal to xPad, so the left and bottom margins match.
            yPad = xPad
            // These two calls run only when the integer part of the padding changed. An unchanged
            // padding goes straight to invalidate.
            enableAutoPadding()
            redraw()
        } else {
            invalidate()
        }

    }

    /**
     * Takes tristimulus X, Y and Z and reduces them to chromaticity x, y and z. It converts those
     * to u′v′ and then to pixels, and rebuilds only the data layer; the background and grid
     * bitmaps are left as they are.
     */
    override fun drawData(xL: Float,yL: Float,zL: Float){

        // If the three inputs sum to 0, these Float divisions give NaN or Infinity instead of
        // throwing. Those values then flow into u′, v′ and the marker position.
        val total = xL + yL + zL
        val xData = xL / total
        val yData = yL / total

        // When the autoPadding flag is set, the padding is remeasured on every call. It uses the
        // same formula as autoPadding() but skips its change test and does not call redraw.
        if(autoPadding){
            xPad = mGridTextPaint.measureText("-1.0 ") + (mGridTextPaint.measureText(" ") * 0.2f)
            yPad = xPad
            enableAutoPadding()
        }
        this.xData = xData
        this.yData = yData
        // z follows from x + y + z = 1.
        this.zData = 1f - xData - yData

        // Uses u′ = 4x / (x + 15y + 3z) and v′ = 9y / (x + 15y + 3z). Example: X = Y = Z = 1 gives
        // x = y = z = 1/3 and a denominator of 19/3, so u′ = 4/19 ≈ 0.2105 and v′ = 9/19 ≈ 0.4737.
        uData = (4 * xData) / ((xData + (15 * yData) + (3 * zData)))
        vData = (9 * yData) / ((xData + (15 * yData) + (3 * zData)))

        // Uses the same mapping as the other layers. Continuing the example, xPos = (0.2105 /
        // 0.65) * (mWidth - xPad) + xPad, about 0.324 of the plot width right of the axis. yPos =
        // (1 - 0.4737 / 0.8) * (mHeight - yPad), about 0.408 of the plot height below the top.
        xPos = (uData / xW) * (mWidth - xPad) + xPad
        yPos = (1f - (vData / yW)) * (mHeight - yPad)

        // haveData is set before the layer is rebuilt. drawDataLayer then draws from the fields
        // set above, and invalidate lets onDraw show the new layer once initialFlag allows it.
        haveData = true
        drawDataLayer()
        invalidate()
    }


    /**
     * Rebuilds the background bitmap: sampling runs off the main thread and drawing runs back on
     * it, and each run ends by rebuilding the grid and setting initialFlag. A newer call replaces
     * bitmap, after which an older run draws only into its own, no longer displayed, bitmap.
     */
    override fun drawBackground(){
        // Bitmap.createBitmap throws for a zero or negative size, so nothing happens until the
        // view has a measured size.
        if (mWidth <= 0 || mHeight <= 0) return
        initialFlag = false
        bitmap = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap!!)
        // Records which bitmap belongs to this run. It is compared at the end to tell whether a
        // later call has replaced it.
        val drawn = bitmap
        val xw = xW
        val yw = yW
        val width = mWidth - xPad
        val height = mHeight - yPad
        // The dot radius is 1% of the larger plot side. Example: a 600 by 400 plot area gives
        // radius 6, while one 0.01 step in u′ spans about 9.2 px, so neighbouring dots overlap.
        val radius = if (width > height) width / 100 else height / 100
        // Scale factor applied to each sample's X, Y and Z before colour conversion; it depends
        // only on colorSpace. This when has no else branch, so it must cover every CIEColorSpace
        // value to compile.
        val k = when (colorSpace) {
            CIEColorSpace.CIERGB -> 3f
            CIEColorSpace.SRGB -> 3.0395f
        }

        // Sampling runs on Dispatchers.Default and all drawing runs on Dispatchers.Main. Both are
        // GlobalScope launches, so nothing here cancels them with the view. The bitmap identity
        // check at the end is what keeps a stale run from marking the view ready.
        GlobalScope.launch(Dispatchers.Default) {
            // Bounding box in xy. Samples whose converted x or y fall outside it are skipped
            // before the finer curve tests run.
            val yMax = 0.8340900f
            val xMin = 0.003636f
            val yMin = 0.004774f
            val xMax = 0.734690f


            // One slot per sample of the 100 by 100 grid below, so positionCount reaches at most
            // 10000 and stays within these arrays.
            val colorMemory = IntArray(10000)
            val uPosMemory = FloatArray(10000)
            val vPosMemory = FloatArray(10000)

            var positionCount = 0
            // Samples u′ and v′ from 0.01 to 1.00 in steps of 0.01. Only points that pass every
            // filter get a slot, stored in row-by-row order.
            for (y in 1..100) {
                for (x in 1..100) {
                    // These locals shadow the uData and vData fields, so sampling leaves the
                    // measured values shown by drawDataLayer and getuv untouched.
                    val uData: Float = x / 100f
                    val vData: Float = y / 100f
                    // Drops samples below the line through (0.2589, 0.0176) with slope 1.338,
                    // which is (0.5065 - 0.0176) / (0.6243 - 0.2589), the same line drawn later as
                    // the chromaline. Example: at u′ = 0.5 the limit is about 0.340, so v′ = 0.30
                    // is dropped.
                    if (vData < (1.337985769 * (uData - 0.2589) + 0.0176)) continue
                    // Converts u′v′ to xy with x = 9u′ / (6u′ - 16v′ + 12) and y = 4v′ / (6u′ -
                    // 16v′ + 12). Example: u′ = 0.2 and v′ = 0.5 give a denominator of 5.2, so x ≈
                    // 0.346 and y ≈ 0.385.
                    val bigX: Float = (9f * uData) / (6f * uData - 16f * vData + 12f)
                    val bigY: Float = (4f * vData) / (6f * uData - 16f * vData + 12f)
                    val bigZ: Float = 1f - bigX - bigY
                    // A negative z means x + y is above 1, and such samples are rejected.
                    if (bigZ < 0) continue
                    if(bigY > yMax) continue
                    if (bigY < yMin) continue
                    if (bigX < xMin) continue
                    if (bigX > xMax) continue

                    // The remaining tests trim samples against xy curves that follow the border.
                    // For x < 0.17266 and y < 0.633011 the lower limit is the parabola 20.891x² -
                    // 6.9509x + 0.5891. At x = 0.1 it is about 0.103, so a sample there with y =
                    // 0.08 is dropped.
                    if(bigX < 0.172660f && bigY < 0.6330110){
                        if(bigY < 20.8910 * bigX * bigX - 6.9509 * bigX + 0.5891) continue
                    }else if(bigY > 0.633011 && bigX < 1.547220){
                        // For y > 0.633011 every inner branch applies the same cubic, 229.02x³ -
                        // 70.966x² + 6.5716x + 0.6523, so samples above it are dropped whichever
                        // branch matches. At x = 0.05 the cubic gives about 0.832.
                        if(bigX < 0.082053 && bigX > 0.045328){
                            if(bigY > 229.0200 * bigX * bigX * bigX - 70.9660 * bigX * bigX + 6.5716 * bigX + 0.6523) continue
                        }else if (bigX < 0.045328 && bigX > 0.022240){
                            if(bigY > 229.0200 * bigX * bigX * bigX - 70.9660 * bigX * bigX + 6.5716 * bigX + 0.6523) continue
                        }else if (bigX < 0.02 && bigX > 0.003636 && bigY < 0.65) {
                            if(bigY > 229.0200 * bigX * bigX * bigX - 70.9660 * bigX * bigX + 6.5716 * bigX + 0.6523) continue
                        }else if(bigX < 0.1 && bigX > 0.082053){
                            if(bigY > 229.0200 * bigX * bigX * bigX - 70.9660 * bigX * bigX + 6.5716 * bigX + 0.6523) continue
                        }else{
                            if(bigY > 229.0200 * bigX * bigX * bigX - 70.9660 * bigX * bigX + 6.5716 * bigX + 0.6523) continue
                        }
                    }else if(bigX > 0.175560 && bigX < 0.734690){
                        // For x between 0.17556 and 0.73469 and y between 0.005294 and 0.26531,
                        // this drops samples below the line from (0.17556, 0.005294) to about
                        // (0.73469, 0.26531). The slope 0.4650367535 is the rise 0.260016 divided
                        // by the run 0.55913.
                        if(bigY > 0.005294 && bigY < 0.265310){
                            if(bigY < 0.4650367535 * (bigX - 0.175560) + 0.005294) continue
                        }
                    }
                    // Runs for every sample that survived the branches above. For x > 0.08205 and
                    // y > 0.26531 the upper limit is the cubic 0.8468x³ - 1.3867x² - 0.2691x +
                    // 0.876, which is about 0.693 at x = 0.3.
                    if(bigX > 0.082050){
                        if(bigY > 0.265310){
                            if(bigY > 0.84680 * bigX * bigX * bigX - 1.38670 * bigX * bigX - 0.2691 * bigX + 0.8760) continue
                        }
                    }


                    // uPos is stored before the division by xw, which the drawing loop applies;
                    // vPos is already final. Example: v′ = 0.4 on a 400-pixel plot height gives (1
                    // - 0.5) * 400 = 200.
                    val uPos = (uData) * width
                    val vPos = (1 - vData / yw) * height

                    // xyzTransform receives k times X, Y and Z along with this view's colorSpace.
                    // The first three entries of its result go to Color.rgb as red, green and
                    // blue.
                    val data = CIEDiagram.xyzTransform(bigX * k, bigY * k, bigZ * k, CIENormalizeRegion.NORMALIZE_TO_1,colorSpace)
                    colorMemory[positionCount] = Color.rgb(data[0], data[1], data[2])
                    uPosMemory[positionCount] = uPos
                    vPosMemory[positionCount] = vPos
                    positionCount++
                }
            }
            // Drawing and the mDotPaint colour changes happen on the main thread, after the
            // sampling loop has filled the arrays. The Default coroutine does not touch the arrays
            // after this launch.
            GlobalScope.launch(Dispatchers.Main) {
                // Each dot's x is uPos / xw + xPad, the same u′ mapping drawData uses. Example: u′
                // = 0.26 on a 650-pixel plot width gives 0.26 * 650 / 0.65 + xPad = 260 + xPad.
                for (i in uPosMemory.indices) {
                    mDotPaint.color = colorMemory[i]
                    canvas.drawCircle(
                        (uPosMemory[i]) / xw + xPad,
                        vPosMemory[i],
                        radius.toFloat(),
                        mDotPaint
                    )
                }
                //chromaline
                canvas.drawLine(width / xw * 0.2589f + xPad + 10f, (1f - (0.0176f / yw)) * height + 10f,
                    width / xw * 0.6243f + xPad + 10f, (1f - (0.5065f / yw)) * height + 10f, mClearPaint )

                //clear the dots drawn just outside the spectral border
                for (i in 160..469) {
                    // Strokes the border again with mClearPaint from index 160 to 470, shifted 15
                    // px right and 20 px up.
                    canvas.drawLine(
                        (uBorden[i] * width).toFloat() / xw + xPad + 15f,
                        (((1 - vBorden[i] / yw) * height).toFloat()) - 20f,
                        (uBorden[i + 1] * width).toFloat() / xw + xPad + 15f,
                        (((1 - vBorden[i + 1] / yw) * height).toFloat()) - 20f,
                        mClearPaint
                    )

                }
                // Indices 144 to 161 get the stroke shifted 16 px left and 18 px up. The segment
                // from 160 to 161 is stroked by both this loop and the one above.
                for (i in 144..160) {
                    canvas.drawLine(
                        ((uBorden[i] * width).toFloat() / xw) + xPad - 16f,
                        (((1 - vBorden[i] / yw) * height).toFloat()) - 18f,
                        (uBorden[i + 1] * width).toFloat() / xw + xPad - 16f,
                        (((1 - vBorden[i + 1] / yw) * height).toFloat()) - 18f,
                        mClearPaint
                    )

                }
                // Indices 0 to 145 get the stroke shifted 16 px left and 18 px down. All these
                // offsets are fixed pixel values and do not scale with the view size.
                for (i in 0..144) {
                    canvas.drawLine(
                        ((uBorden[i] * width).toFloat() / xw) + xPad - 16f,
                        (((1 - vBorden[i] / yw) * height).toFloat()) + 18f,
                        (uBorden[i + 1] * width).toFloat() / xw + xPad - 16f,
                        (((1 - vBorden[i + 1] / yw) * height).toFloat()) + 18f,
                        mClearPaint
                    )
                }

                // mDotPaint stays black after this. The next run sets a dot colour again before
                // each circle.
                mDotPaint.color = Color.BLACK
                // The black border is drawn after every mClearPaint pass, so none of those strokes
                // can cover it. i stops at size - 2, so i + 1 is at most 470, and the padded tail
                // from index 339 on adds no visible length.
                for (i in 0 until uBorden.size - 1) {
                    canvas.drawLine(
                        (uBorden[i] * width).toFloat() / xw + xPad,
                        (((1 - vBorden[i] / yw) * height).toFloat()),
                        (uBorden[i + 1] * width).toFloat() / xw + xPad,
                        (((1 - vBorden[i + 1] / yw) * height).toFloat()),
                        mDotPaint
                    )
                }
                // The grid is rebuilt only after the background is complete. initialFlag is set
                // last so onDraw never shows a half-drawn background, and only by the newest run.
                drawGridLayer()
                if (bitmap === drawn) initialFlag = true
                invalidate()
            }
        }
    }


    /**
     * Rebuilds the grid bitmap: labels from 0.0 to 0.8, the two axis lines and, when mShowGrid is
     * set, lines every 0.1. It reads only size, padding and paints, and drawBackground calls it at
     * the end of each run.
     */
    override fun drawGridLayer() {
        if(mWidth <= 0 || mHeight <= 0) return
        bitmapGridLayer = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapGridLayer!!)

        //Draw Coordinate
        val width = mWidth - xPad
        val height = mHeight - yPad
        // (t / 5f).toString() gives 0.0, 0.2, 0.4, 0.6 and 0.8, and each label uses the same
        // mapping as the data. For t = 2, the value 0.4 sits at 0.4 / 0.65 ≈ 0.615 of the plot
        // width along the bottom and at 1 - 0.4 / 0.8 = 0.5 of the plot height on the left.
        for(t in 0 until 5) {
            val tempVal = (t / 5f).toString()
            val rect = Rect()

            val txtWithSpaceWidth = mGridTextPaint.measureText("$tempVal ")
            mGridTextPaint.getTextBounds(tempVal, 0, tempVal.length, rect)

            // 0.0 is drawn only once, by the left-hand label at the corner, so the bottom labels
            // start at t = 1. Bottom labels are centred on their tick and sit 1.2 text heights
            // below the axis.
            if(t > 0)
                canvas.drawText(tempVal, (t / (xW * 5)) * width + xPad - (txtWithSpaceWidth/2), (height) + (rect.height()) * 1.2f , mGridTextPaint)
            // Left labels are shifted left by their width including the trailing space, so they
            // end at the axis line. They are centred vertically on the tick by half the text
            // height.
            canvas.drawText(tempVal, xPad - (txtWithSpaceWidth), (1-(t / (yW * 5))) * height + (rect.height()/2) , mGridTextPaint)

        }
        //draw line to seperate grid and data
        canvas.drawLine(xPad, 0f,xPad,height,mGridPaint)
        canvas.drawLine(xPad,height,width + xPad,height,mGridPaint)
        if (mShowGrid) {
            // Draws lines at 0.1 to 1.0 in both directions. u′ lines from 0.7 on lie right of
            // mWidth (0.7 / 0.65 > 1), and v′ lines at 0.9 and 1.0 lie above y = 0, so those fall
            // outside the bitmap.
            for (t in 1..10) {
                canvas.drawLine((t / 10f) * width / xW + xPad, 0f, (t / 10f) * width / xW + xPad, height, mGridPaint) //u grid lines
                canvas.drawLine(xPad, height * (1-(t / 10f ) / yW ), xPad + width, height * (1-(t / 10f )/ yW ), mGridPaint) //v grid lines
            }
        }
    }

    /**
     * Rebuilds the data bitmap from the current xPos, yPos, uData and vData, plus the lines text
     * when mShowText is set.
     */
    override fun drawDataLayer() {
        if (mWidth <= 0 || mHeight <= 0) return
        // A new bitmap is made on every call, so a previous marker never remains behind the new
        // one.
        bitmapDataLayer = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapDataLayer!!)
        // Draws a 10 px marker at the position drawData computed.
        canvas.drawCircle(xPos, yPos, 10f, mPointPaint)


        if (mShowText) {
            var lengthCount = 0
            // The text column starts offsetRight from the right edge, which is wide enough for
            // "White Point:D65" plus one text size.
            offsetRight = mTextPaint.measureText("White Point:D65") + _textSize
            val rect = Rect()
            // The title's bounds set the base offset. Rows then go down by _textSize from mHeight
            // * 0.1 plus that height: title on row 0, u′ and v′ on rows 1 and 2, and the extra
            // lines from row 3.
            mTextPaint.getTextBounds("CIELuv",0, 6, rect)
            canvas.drawText("CIELuv",mWidth - offsetRight,mHeight*0.1f + rect.height(), mTextPaint)
            // String.format uses the default locale, so the decimal separator may be a comma.
            // _decimalPlace sets the digits; for example, 3 turns 0.21052632 into "u': 0.211".
            val uVal = String.format("u': %.${_decimalPlace}f", uData)
            canvas.drawText(
                uVal,
                mWidth - offsetRight, mHeight*0.1f + _textSize*1 + rect.height(),
                mTextPaint
            )
            val vVal = String.format("v': %.${_decimalPlace}f", vData)
            canvas.drawText(
                vVal,
                mWidth - offsetRight, mHeight*0.1f + _textSize*2 + rect.height(),
                mTextPaint
            )
            // lines is passed through StrProcess.canvasTextAutoPositioning with a width of
            // offsetRight - _textSize. Each string it returns gets its own row, counted by
            // lengthCount.
            for (line in StrProcess.canvasTextAutoPositioning(lines, offsetRight - _textSize, mTextPaint)) {
                canvas.drawText(
                    line,
                    mWidth - offsetRight, mHeight*0.1f + _textSize * (3 + lengthCount) + rect.height(),
                    mTextPaint
                )
                lengthCount++
            }
        }

    }

    /**
     * Returns a new two-element array with the last u′ and v′. Both are 0 before the first
     * drawData call, and drawBackground never changes them.
     */
    fun getuv():FloatArray{
        return floatArrayOf(uData,vData)
    }
}

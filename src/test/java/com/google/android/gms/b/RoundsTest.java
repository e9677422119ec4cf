/*
 * Checks the rounds j and m against word dumps of f that were worked out in advance. Each test
 * fills an f by reflection, with word i in name order set from a function of i. It runs a round on
 * the state and compares a space-separated NAME=VALUE dump of every word. Further tests check that
 * each call starts from the words that earlier calls left, that j and m built on one f see each
 * other's writes, that bit positions never mix, and that a null state fails only when the round is
 * called.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import org.junit.Test;

public class RoundsTest {
    /**
     * Every word, by name, after one call of j on {@link #distinct()}. These values were worked out
     * apart from the Java run, by evaluating j's statements one by one on 32-bit words in another
     * language.
     */
    private static final String J_AFTER = "a=-562663385 b=1892224129 c=872742912 d=-20976137 e=-436226741 f=-2127985597 "
            + "g=1078109184 h=268435972 i=-893719049 j=68178960 k=1640702272 l=-170688609 "
            + "m=2089126176 n=-1492604898 o=1161830871 ʻˋ=281411585 ʻـ=-1339752416 "
            + "ʻᴵ=882746754 ʻⁱ=420730509 ʼʽ=1549107828 ʼˑ=1779985575 ʼᵎ=589404764 "
            + "ʼᵔ=-1909416947 ʼᵢ=-718050984 ʽʻ=770908191 ʽʽ=1191757346 ʽʿ=-1265214369 "
            + "ʽˈ=1309757500 ʽˏ=-2146582440 ʽˑ=-1971305554 ʽᵢ=2115857575 ʽⁱ=1725315352 "
            + "ʾˈ=1433048924 ʾˑ=268525485 ʿʾ=-1584028597 ʿˈ=1614881675 ʿᐧ=-2020435329 "
            + "ʿᵢ=-1476739512 ʿⁱ=1614881675 ˆʽ=-181081349 ˆˉ=1430427484 ˆˊ=1155026315 "
            + "ˆˎ=538443776 ˆˏ=1020822355 ˆˑ=-1056535858 ˆٴ=-1287236396 ˆⁱ=1288849748 "
            + "ˆﾞ=269495376 ˈʻ=1413631680 ˈˊ=1788407207 ˈˎ=1044333775 ˈˏ=-2129376921 "
            + "ˈᵔ=-1876360691 ˈᵢ=740163856 ˈⁱ=69674241 ˉ=-1238941611 ˉʻ=-281474628 "
            + "ˉˈ=-2143158140 ˉˉ=1992887715 ˉˎ=352356188 ˉˑ=-1288175339 ˉـ=33800 "
            + "ˉٴ=-1341779884 ˉᵎ=589369412 ˉⁱ=2034606991 ˊʼ=-1373040586 ˊˊ=560572304 "
            + "ˊˋ=113005860 ˊי=-1726360057 ˊᴵ=335544320 ˋʻ=1983974818 ˋʼ=275408027 "
            + "ˋˆ=-167772821 ˋⁱ=739770640 ˎ=-392001168 ˎˆ=-1220093962 ˎˈ=-1808508885 "
            + "ˎˊ=-1785521020 ˎٴ=-436488895 ˎﹳ=669303470 ˏ=-422913 ˏـ=420732845 ˑ=841211821 "
            + "ˑٴ=1387795493 ˑᵎ=914735365 ˑⁱ=648209446 יʻ=-992322081 יʼ=-951607975 "
            + "יʽ=-141567323 יʿ=-1618949366 יˋ=-1339186014 יˎ=-500957102 יˏ=1091060992 "
            + "יᴵ=-2127985599 ـ=1417635137 ـʼ=-281378800 ـˏ=-538900035 ـᵎ=-400422800 "
            + "ـᵔ=268716074 ٴˈ=1683060635 ٴˋ=-1878455231 ٴˎ=-961012453 ٴˏ=572852654 "
            + "ٴᐧ=35750498 ٴᵢ=1637158572 ٴﹶ=1906088825 ᐧ=-2061124445 ᐧʻ=911871721 "
            + "ᐧˆ=1237463713 ᐧˊ=-482768146 ᐧˎ=-1710373065 ᐧᵎ=-1962894704 ᐧﹶ=10003842 "
            + "ᴵʼ=-477017855 ᴵʾ=-2127723447 ᴵʿ=-64550800 ᴵˋ=482771795 ᴵˎ=-1245882005 "
            + "ᴵˏ=1346825258 ᴵᵢ=-1868869663 ᴵﹶ=2010963707 ᵎʽ=-1005614658 ᵎʿ=-2004367216 "
            + "ᵎᴵ=1725053202 ᵔʻ=-1342868965 ᵔˋ=-410083017 ᵔᵔ=1744240366 ᵔⁱ=20971648 "
            + "ᵔﹳ=-470185197 ᵢʻ=500562273 ᵢʽ=-545259567 ᵢʾ=-54546958 ᵢˈ=-516627111 "
            + "ᵢˊ=-237107059 ᵢˎ=-349242790 ᵢי=587303516 ᵢـ=4608 ᵢᴵ=1147801856 ᵢᵎ=-400615565 "
            + "ᵢᵢ=-2041147092 ᵢﾞ=855572513 ⁱʿ=420831151 ⁱᵔ=-2103262891 ﹳʾ=778633258 "
            + "ﹳˈ=-1220127274 ﹳˉ=919869915 ﹳˊ=-268714675 ﹳᵔ=-1291419100 ﹳⁱ=373938349 "
            + "ﹳﾞ=-1995574663 ﹶʻ=2621440 ﹶˉ=1251536295 ﹶˋ=-1893220463 ﹶˏ=34332 ﹶˑ=54526080 "
            + "ﹶٴ=-489206148 ﹶᵎ=10003842 ﹶﹶ=-36173411 ﾞʼ=1148492263 ﾞʾ=237470578 ﾞـ=1736797782 "
            + "ﾞٴ=-1056291836 ﾞᵎ=893699746 ﾞᵔ=1535769220 ﾞﹶ=-104762307";

    /** The same for one call of m on {@link #distinct()}. */
    private static final String M_AFTER = "a=-1467903864 b=-7866296 c=1199926686 d=-584904921 e=1076367394 f=1489765697 "
            + "g=1401181199 h=235545216 i=560007174 j=348180444 k=-1048579 l=-1329217406 "
            + "m=-2142224352 n=-168306453 o=635525120 ʻˋ=2074437046 ʻـ=1663111200 ʻᴵ=535203586 "
            + "ʻⁱ=-1713154 ʼʽ=-982073117 ʼˑ=-631576732 ʼᵎ=-1731955226 ʼᵔ=191515280 "
            + "ʼᵢ=-806046125 ʽʻ=-1328457688 ʽʽ=869779541 ʽʿ=945819661 ʽˈ=1982349334 "
            + "ʽˏ=306466496 ʽˑ=-978085152 ʽᵢ=813766664 ʽⁱ=-2134818491 ʾˈ=-327035719 "
            + "ʾˑ=-1869577695 ʿʾ=2074157306 ʿˈ=-168306453 ʿᐧ=1866115714 ʿᵢ=-1699343657 "
            + "ʿⁱ=-17319953 ˆʽ=-2022795454 ˆˉ=1753236259 ˆˊ=-2147442688 ˆˎ=-1723542818 "
            + "ˆˏ=-2083839494 ˆˑ=-1097090052 ˆٴ=1844961086 ˆⁱ=204429559 ˆﾞ=1133195762 "
            + "ˈʻ=70873697 ˈˊ=-4523021 ˈˎ=318894876 ˈˏ=1368280 ˈᵔ=1396978063 ˈᵢ=114935843 "
            + "ˈⁱ=-645494178 ˉ=-77819036 ˉʻ=-270182366 ˉˈ=1160151235 ˉˉ=1382833890 ˉˎ=67423560 "
            + "ˉˑ=-934907160 ˉـ=1382201295 ˉٴ=1619146564 ˉᵎ=168296448 ˉⁱ=-443285573 "
            + "ˊʼ=1228419390 ˊˊ=1753537387 ˊˋ=-394136359 ˊי=1076367394 ˊᴵ=955847944 "
            + "ˋʻ=2123747171 ˋʼ=2140814344 ˋˆ=1886766165 ˋⁱ=550902601 ˎ=-168698889 "
            + "ˎˆ=1467223075 ˎˈ=1076367394 ˎˊ=887559774 ˎٴ=-752971753 ˎﹳ=-959055639 "
            + "ˏ=728442886 ˏـ=168296448 ˑ=903994332 ˑٴ=-365694796 ˑᵎ=895556278 ˑⁱ=-1189341126 "
            + "יʻ=-504247993 יʼ=-925697 יʽ=1591523627 יʿ=-116047004 יˋ=1742855912 יˎ=295042 "
            + "יˏ=949622605 יᴵ=-524236671 ـ=-1231672409 ـʼ=-905706462 ـˏ=1096811521 "
            + "ـᵎ=71305505 ـᵔ=-269518342 ٴˈ=-844395452 ٴˋ=-2145009369 ٴˎ=840079868 "
            + "ٴˏ=1076367394 ٴᐧ=295042 ٴᵢ=-457118495 ٴﹶ=747650859 ᐧ=708600108 ᐧʻ=-1160920958 "
            + "ᐧˆ=1570689989 ᐧˊ=1076367394 ᐧˎ=-1561204883 ᐧᵎ=1523578053 ᐧﹶ=-168698889 "
            + "ᴵʼ=1957966946 ᴵʾ=1187007520 ᴵʿ=-1323096108 ᴵˋ=16810625 ᴵˎ=-920027235 "
            + "ᴵˏ=1261184982 ᴵᵢ=-1743457980 ᴵﹶ=-1165378564 ᵎʽ=1663145704 ᵎʿ=78085091 "
            + "ᵎᴵ=-1535464415 ᵔʻ=1091989333 ᵔˋ=-548542194 ᵔᵔ=-1183149769 ᵔⁱ=-993863230 "
            + "ᵔﹳ=-1175169479 ᵢʻ=1479266290 ᵢʽ=1587941148 ᵢʾ=-833116180 ᵢˈ=1543328873 "
            + "ᵢˊ=-728706063 ᵢˎ=-1165378564 ᵢי=-545783809 ᵢـ=-919 ᵢᴵ=1973917899 ᵢᵎ=717869825 "
            + "ᵢᵢ=899282950 ᵢﾞ=-938105656 ⁱʿ=-650699002 ⁱᵔ=-2142224352 ﹳʾ=-1119991726 "
            + "ﹳˈ=-67649586 ﹳˉ=7865377 ﹳˊ=-1635479554 ﹳᵔ=308425542 ﹳⁱ=1506376526 "
            + "ﹳﾞ=-1266593178 ﹶʻ=-1354341719 ﹶˉ=-1869577695 ﹶˋ=-85784825 ﹶˏ=943263786 "
            + "ﹶˑ=-1467916208 ﹶٴ=1775119548 ﹶᵎ=272652320 ﹶﹶ=375406643 ﾞʼ=-1426016436 "
            + "ﾞʾ=7341057 ﾞـ=2011290620 ﾞٴ=-2147442688 ﾞᵎ=272410210 ﾞᵔ=1167366465 "
            + "ﾞﹶ=-1799979938";

    /**
     * getDeclaredFields returns fields in no fixed order, so sorting by name makes index i in
     * filled and the order in dump match the order of the J_AFTER and M_AFTER strings. String
     * comparison goes by UTF-16 code unit, which puts the ASCII names a..o first.
     */
    private static Field[] words() {
        Field[] words = f.class.getDeclaredFields();
        Arrays.sort(words, Comparator.comparing(Field::getName));
        return words;
    }

    /** Word i, in name order, holds (i + 1) * 0x9E3779B9: distinct words with mixed bits. */
    private static f distinct() throws Exception {
        // Int multiplication wraps, so i=0 gives -1640531527 and i=1 gives 2*0x9E3779B9 cut to 32
        // bits, 0x3C6EF372 = 1013904242.
        return filled(i -> (i + 1) * 0x9E3779B9);
    }

    private static f filled(IntUnaryOperator wordAt) throws Exception {
        f state = new f();
        Field[] words = words();
        for (int i = 0; i < words.length; i++) {
            // wordAt receives the word's position in name order, not its name, so the value a word
            // gets depends on the sort in words.
            words[i].setInt(state, wordAt.applyAsInt(i));
        }
        return state;
    }

    /**
     * Builds the round on {@link #distinct()}, calls it once with two filled buffers, checks that
     * the buffers are unchanged and returns the state.
     */
    private static f afterOneCall(Function<f, h> round) throws Exception {
        f state = distinct();
        // The buffers hold nonzero bytes so that any write by the round shows up. They are checked
        // against fresh literals rather than against themselves.
        byte[] input = {1, 2, 3};
        byte[] output = {4, 5, 6};
        // The later dump checks read this same state object, so they rely on the round writing its
        // results into the f it was built with.
        round.apply(state).ᐧˆ(input, output);
        assertArrayEquals(new byte[] {1, 2, 3}, input);
        assertArrayEquals(new byte[] {4, 5, 6}, output);
        return state;
    }

    private static f load(String dump) throws Exception {
        f state = new f();
        // The dump format uses single spaces between words and one '=' per word. parseInt accepts
        // the leading '-' of negative values. Any word missing from the string keeps the int
        // default 0.
        for (String word : dump.split(" ")) {
            String[] nameValue = word.split("=");
            f.class.getDeclaredField(nameValue[0]).setInt(state, Integer.parseInt(nameValue[1]));
        }
        return state;
    }

    private static String dump(f state) throws Exception {
        StringBuilder dump = new StringBuilder();
        for (Field word : words()) {
            dump.append(word.getName()).append('=').append(word.getInt(state)).append(' ');
        }
        // Each word appends a trailing space, and trim drops the last one so the result matches
        // the constants exactly.
        return dump.toString().trim();
    }

    @Test
    public void roundJRewritesTheWordsAsItsStatementsSay() throws Exception {
        f state = afterOneCall(j::new);
        // Both strings list every word in name order, so equality here also shows that
        // load(J_AFTER) rebuilds the complete state after one j call.
        assertEquals(J_AFTER, dump(state));
        assertEquals(268716074, state.ـᵔ);
        // The final ـᵔ equals ˋˆ & ~ˎٴ, both taken after the call. This ties three of the
        // rewritten words together, not just one value.
        assertEquals(state.ˋˆ & ~state.ˎٴ, state.ـᵔ);
    }

    @Test
    public void roundMRewritesTheWordsAsItsStatementsSay() throws Exception {
        f state = afterOneCall(m::new);
        assertEquals(M_AFTER, dump(state));
        // Two relations among m's final words: ʽⁱ and h are the two one-sided differences of יʻ
        // and ʿᐧ.
        assertEquals(state.יʻ & ~state.ʿᐧ, state.ʽⁱ);
        assertEquals(state.ʿᐧ & ~state.יʻ, state.h);
    }

    @Test
    public void callsStartFromTheWordsThatEarlierCallsLeftInTheSharedState() throws Exception {
        f twice = distinct();
        j round = new j(twice);
        // Null buffers do not throw, so the round does not dereference either buffer.
        round.ᐧˆ(null, null);
        round.ᐧˆ(null, null);
        f fromFirst = load(J_AFTER);
        new j(fromFirst).ᐧˆ(null, null);
        // Two calls on one j give the same words as one call on a state loaded from J_AFTER. So
        // the second call reads the words the first call left and keeps no start values of its
        // own.
        assertEquals(dump(fromFirst), dump(twice));
        // This shows the second call is not a no-op: J_AFTER is not a fixed point of j.
        assertNotEquals(J_AFTER, dump(twice));

        f shared = distinct();
        j first = new j(shared);
        m second = new m(shared);
        // j and m share one f, so m reads j's output. The order matters: the result must match m
        // applied to J_AFTER.
        first.ᐧˆ(null, null);
        second.ᐧˆ(null, null);
        f afterJ = load(J_AFTER);
        new m(afterJ).ᐧˆ(null, null);
        assertEquals(dump(afterJ), dump(shared));
    }

    @Test
    public void eachBitPositionIsComputedOnItsOwnAndANullStateFailsAtTheCall() throws Exception {
        // The arithmetic shift copies the sign bit into all 32 bits. Word 0 (-1640531527) becomes
        // -1 and word 1 (1013904242) becomes 0, so each word starts as all zeros or all ones.
        f lanes = filled(i -> ((i + 1) * 0x9E3779B9) >> 31);
        new j(lanes).ᐧˆ(null, null);
        new m(lanes).ᐧˆ(null, null);
        for (Field word : words()) {
            int value = word.getInt(lanes);
            // Every word stays 0 or -1 after both rounds. This holds when each output bit depends
            // only on the same bit position of the inputs; a carry or a shift between positions
            // could leave other values.
            assertTrue(word.getName() + "=" + value, value == 0 || value == -1);
        }

        // Building a round on null does not throw. The NullPointerException comes from the call,
        // where the round first touches the state.
        j noStateJ = new j(null);
        m noStateM = new m(null);
        assertThrows(NullPointerException.class, () -> noStateJ.ᐧˆ(new byte[0], new byte[0]));
        assertThrows(NullPointerException.class, () -> noStateM.ᐧˆ(new byte[0], new byte[0]));
    }
}

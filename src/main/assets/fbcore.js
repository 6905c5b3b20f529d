// fbcore.js: the calendar core. A classic script that defines one global object, FBCore.
// Every method takes one JSON string and returns a JSON string (see the Kotlin view models in
// core/ and widget/). Nothing here is a fixed answer: each value is computed from the dates asked.
//
// Tibetan calendar: the Phugpa arithmetic in the formulation of S. Janson, "Tibetan Calendar
// Mathematics" (2007), epoch 806. Eclipses: J. Meeus, "Astronomical Algorithms", ch. 54.
// Conventions: a civil day carries the number of the lunar day (tithi) current at daybreak; an
// observance is kept on the civil day on which its lunar day ends, so the observances of an
// omitted day fall on the day before, and those of a doubled day on its second day. In a leap
// month (Phugpa: the first of two months with one number) only the monthly days are kept; the
// great festivals fall in the regular month. Weekday numbers are ISO (1 = Monday .. 7 = Sunday).
var FBCore = (function () {
  'use strict';

  var BUILD = 'fbcore-1.0.1';
  var LOCALES = ['en', 'uk'];
  var TABLE_VERSION = 4;

  // ---- civil dates as Julian day numbers -------------------------------------------------

  function jdn(y, m, d) {
    var a = Math.floor((14 - m) / 12), yy = y + 4800 - a, mm = m + 12 * a - 3;
    return d + Math.floor((153 * mm + 2) / 5) + 365 * yy + Math.floor(yy / 4) -
      Math.floor(yy / 100) + Math.floor(yy / 400) - 32045;
  }
  function civil(j) {
    var a = j + 32044, b = Math.floor((4 * a + 3) / 146097), c = a - Math.floor(146097 * b / 4);
    var d = Math.floor((4 * c + 3) / 1461), e = c - Math.floor(1461 * d / 4), m = Math.floor((5 * e + 2) / 153);
    return { y: 100 * b + d - 4800 + Math.floor(m / 10), m: m + 3 - 12 * Math.floor(m / 10), d: e - Math.floor((153 * m + 2) / 5) + 1 };
  }
  function pad(n, w) { var s = String(n); while (s.length < w) s = '0' + s; return s; }
  function isoOf(j) { var c = civil(j); return pad(c.y, 4) + '-' + pad(c.m, 2) + '-' + pad(c.d, 2); }
  function isoWeekday(j) { return ((j % 7) + 7) % 7 + 1; }
  function monthLength(y, m) { return m === 12 ? 31 : jdn(y, m + 1, 1) - jdn(y, m, 1); }
  function parseIso(s, what) {
    var m = /^(\d{4})-(\d{2})-(\d{2})$/.exec(typeof s === 'string' ? s : '');
    if (!m || +m[2] < 1 || +m[2] > 12 || +m[3] < 1 || +m[3] > monthLength(+m[1], +m[2])) {
      throw new Error(what + ' must be a date as YYYY-MM-DD, got ' + JSON.stringify(s === undefined ? null : s));
    }
    return jdn(+m[1], +m[2], +m[3]);
  }

  // ---- the zone ----------------------------------------------------------------------------

  // A zone answers its UTC offset (ms) at an instant. Ids Intl rejects fall back to a parsed
  // "GMT+hh:mm" offset, else to the engine's own zone, and are then marked as not fitting.
  function makeZone(id) {
    var alias = { 'Europe/Kyiv': 'Europe/Kiev', 'Pacific/Kanton': 'Pacific/Enderbury' }[id];
    try {
      if (alias) try { new Intl.DateTimeFormat('en-US', { timeZone: id }); } catch (e) { id = alias; }
      var f = new Intl.DateTimeFormat('en-US', { timeZone: id, hourCycle: 'h23', year: 'numeric',
        month: 'numeric', day: 'numeric', hour: 'numeric', minute: 'numeric', second: 'numeric' });
      f.format(0);
      return { known: true, offset: intlOffset(f) };
    } catch (e) { /* not an id Intl knows */ }
    var g = /^(?:GMT|UTC)([+-])(\d{1,2})(?::?(\d{2}))?$/.exec(String(id));
    if (g) {
      var off = (g[1] === '-' ? -1 : 1) * (+g[2] * 60 + +(g[3] || 0)) * 60000;
      return { known: true, offset: function () { return off; } };
    }
    return { known: false, offset: function (ms) { return -new Date(ms).getTimezoneOffset() * 60000; } };
  }
  function intlOffset(f) {
    return function (ms) {
      var p = {}, parts = f.formatToParts(new Date(ms));
      for (var i = 0; i < parts.length; i++) p[parts[i].type] = parts[i].value;
      var s = Math.floor(ms / 1000) * 1000;
      return Date.UTC(+p.year, +p.month - 1, +p.day, (+p.hour) % 24, +p.minute, +p.second) - s;
    };
  }
  function engineZone() {
    try { return String(new Intl.DateTimeFormat().resolvedOptions().timeZone || ''); } catch (e) { return ''; }
  }

  var state = { zone: engineZone() || 'UTC', tz: makeZone(engineZone() || 'UTC') };

  function localParts(ms) {
    var t = new Date(ms + state.tz.offset(ms));
    return { jd: jdn(t.getUTCFullYear(), t.getUTCMonth() + 1, t.getUTCDate()), h: t.getUTCHours(), mi: t.getUTCMinutes() };
  }
  function todayJd() { return localParts(Date.now()).jd; }
  // Epoch seconds of the start of civil day j in the zone (after a gap at midnight, its end).
  function midnight(j) {
    var L = (j - 2440588) * 86400000, best = null;
    [L - state.tz.offset(L - 50400000), L - state.tz.offset(L + 50400000)].forEach(function (t) {
      if (localParts(t).jd === j && (best === null || t < best)) best = t;
    });
    return (best === null ? L - state.tz.offset(L) : best) / 1000;
  }
  function clockAgrees() {
    var now = Date.now();
    return state.tz.known && -new Date(now).getTimezoneOffset() * 60000 === state.tz.offset(now);
  }

  // ---- Tibetan calendar (Phugpa) -------------------------------------------------------------

  var Y0 = 806, M0 = 3, BETA = 59;
  var m0 = 2015501 + 4783 / 5656, m1 = 167025 / 5656, m2 = m1 / 30;
  var s0 = 743 / 804, s1 = 65 / 804, s2 = s1 / 30;
  var a0 = 475 / 3528, a1 = 253 / 3528, a2 = 1 / 28;
  var MOON_TAB = [0, 5, 10, 15, 19, 22, 24, 25], SUN_TAB = [0, 6, 10, 11];

  function frac(x) { return x - Math.floor(x); }
  function moonStep(j) { j = ((j % 28) + 28) % 28; return j <= 7 ? MOON_TAB[j] : j <= 14 ? MOON_TAB[14 - j] : j <= 21 ? -MOON_TAB[j - 14] : -MOON_TAB[28 - j]; }
  function sunStep(j) { j = ((j % 12) + 12) % 12; return j <= 3 ? SUN_TAB[j] : j <= 6 ? SUN_TAB[6 - j] : j <= 9 ? -SUN_TAB[j - 6] : -SUN_TAB[12 - j]; }
  function interp(step, x) { var i = Math.floor(x); return step(i) + (step(i + 1) - step(i)) * (x - i); }
  // True date of the end of lunar day d of true month n, in Julian days counted from daybreak.
  function trueDate(d, n) {
    var mean = n * m1 + d * m2 + m0;
    var sun = frac(n * s1 + d * s2 + s0), anomaly = frac(n * a1 + d * a2 + a0);
    return mean + interp(moonStep, 28 * anomaly) / 60 - interp(sunStep, 12 * (sun - 0.25)) / 60;
  }
  // True month number n of regular month x (months counted from the epoch). Where it jumps by
  // two, i.e. where the intercalation index (67x + BETA) mod 65 is 48 or 49, the month skipped
  // over is the leap month that precedes x under the same number.
  function monthCount(x) { return Math.floor((67 * x + BETA + 17) / 65); }

  var monthCache = {};
  // Month n: its ends[d] = civil day on which lunar day d ends (ends[0] = end of the previous
  // month), its number, leap flag and Tibetan year (the western year in which it began).
  function tibMonth(n) {
    var c = monthCache[n];
    if (c) return c;
    var ends = [], x = Math.floor((65 * n - BETA - 17) / 67);
    for (var d = 0; d <= 30; d++) ends.push(Math.floor(trueDate(d === 0 ? 30 : d, d === 0 ? n - 1 : n)));
    while (monthCount(x) < n) x++;
    while (monthCount(x - 1) >= n) x--;
    var k = x + M0 - 1;
    c = { n: n, ends: ends, leap: monthCount(x) > n, month: ((k % 12) + 12) % 12 + 1, year: Y0 + Math.floor(k / 12) };
    monthCache[n] = c;
    return c;
  }
  function monthOfDay(j) {
    var n = Math.floor((j - m0) / m1);
    while (tibMonth(n).ends[30] < j) n++;
    while (tibMonth(n).ends[0] >= j) n--;
    return tibMonth(n);
  }

  var FESTIVALS = [[1, 15, 'chotrul'], [4, 15, 'saga'], [6, 4, 'chokhor'], [9, 22, 'lhabab']];
  var MONTHLY = { 8: 'medicine', 10: 'guru', 15: 'full', 25: 'dakini', 30: 'new' };
  var TSOG = { guru: true, dakini: true };
  var MONTHLY_KEYS = { medicine: 1, guru: 1, full: 1, dakini: 1, new: 1 };

  var dayCache = {};
  // Everything the calendar knows about civil day j.
  function dayInfo(j) {
    if (dayCache[j]) return dayCache[j];
    var tm = monthOfDay(j), e = tm.ends, lunar = 1;
    while (e[lunar] < j) lunar++;
    var ending = [];
    for (var t = 1; t <= 30; t++) if (e[t] === j) ending.push(t);
    var keys = [];
    // Losar opens the first month of the year, the leap one when the first month is doubled.
    if (tm.month === 1 && j === e[0] + 1 && tibMonth(tm.n - 1).month !== 1) keys.push('losar');
    if (!tm.leap) FESTIVALS.forEach(function (f) { if (f[0] === tm.month && ending.indexOf(f[1]) >= 0) keys.push(f[2]); });
    ending.forEach(function (t) { if (MONTHLY[t]) keys.push(MONTHLY[t]); });
    var nextEnds = lunar < 30 ? e[lunar + 1] : tibMonth(tm.n + 1).ends[1];
    var skipped = nextEnds === j ? (lunar < 30 ? lunar + 1 : 1) : 0;
    var info = {
      jd: j, lunar: lunar, month: tm, keys: keys, skipped: skipped,
      // whether the omitted lunar day's observances were moved onto this day
      moved: skipped > 1 && (!!MONTHLY[skipped] || (!tm.leap && FESTIVALS.some(function (f) { return f[0] === tm.month && f[1] === skipped; }))),
      doubledFirst: e[lunar] > j,
      doubledSecond: e[lunar] === j && e[lunar - 1] < j - 1,
      progress: progress(tm.n, lunar, j)
    };
    dayCache[j] = info;
    return info;
  }
  // Lunar days elapsed in the lunation (0..30) around midday of civil day j.
  function progress(n, lunar, j) {
    var a = trueDate(lunar - 1, n), b = trueDate(lunar, n), p = lunar - 1 + (j + 0.5 - a) / (b - a);
    return Math.min(30, Math.max(0, p));
  }

  // ---- eclipses (Meeus ch. 54) ------------------------------------------------------------

  function rad(x) { return x * Math.PI / 180; }
  function deltaT(y) {
    var t = y - 2000, u = (y - 1820) / 100;
    if (y >= 2005 && y < 2050) return 62.92 + 0.32217 * t + 0.005589 * t * t;
    if (y >= 1986 && y < 2005) return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t + 0.000651814 * t * t * t * t + 0.00002373599 * Math.pow(t, 5);
    if (y >= 2050 && y < 2150) return -20 + 32 * u * u - 0.5628 * (2150 - y);
    if (y >= 1961 && y < 1986) { t = y - 1975; return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718; }
    if (y >= 1941 && y < 1961) { t = y - 1950; return 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547; }
    return -20 + 32 * u * u;
  }
  var eclipseCache = {};
  // The eclipse at lunation k (integer: new moon, solar; +0.5: full moon, lunar), or null.
  function eclipseAt(k) {
    if (k in eclipseCache) return eclipseCache[k];
    var T = k / 1236.85, T2 = T * T, T3 = T2 * T, T4 = T3 * T, sin = Math.sin, cos = Math.cos;
    var F = rad(160.7108 + 390.67050284 * k - 0.0016118 * T2 - 0.00000227 * T3 + 0.000000011 * T4);
    var result = null;
    if (Math.abs(sin(F)) <= 0.36) {
      var solar = k === Math.floor(k);
      var jde = 2451550.09766 + 29.530588861 * k + 0.00015437 * T2 - 0.00000015 * T3 + 0.00000000073 * T4;
      var E = 1 - 0.002516 * T - 0.0000074 * T2;
      var M = rad(2.5534 + 29.1053567 * k - 0.0000014 * T2 - 0.00000011 * T3);
      var Mp = rad(201.5643 + 385.81693528 * k + 0.0107582 * T2 + 0.00001238 * T3 - 0.000000058 * T4);
      var Om = rad(124.7746 - 1.56375588 * k + 0.0020672 * T2 + 0.00000215 * T3);
      var F1 = F - rad(0.02665) * sin(Om), A1 = rad(299.77 + 0.107408 * k - 0.009173 * T2);
      jde += (solar ? -0.4075 : -0.4065) * sin(Mp) + (solar ? 0.1721 : 0.1727) * E * sin(M) +
        0.0161 * sin(2 * Mp) - 0.0097 * sin(2 * F1) + 0.0073 * E * sin(Mp - M) - 0.005 * E * sin(Mp + M) -
        0.0023 * sin(Mp - 2 * F1) + 0.0021 * E * sin(2 * M) + 0.0012 * sin(Mp + 2 * F1) +
        0.0006 * E * sin(2 * Mp + M) - 0.0004 * sin(3 * Mp) - 0.0003 * E * sin(M + 2 * F1) +
        0.0003 * sin(A1) - 0.0002 * E * sin(M - 2 * F1) - 0.0002 * E * sin(2 * Mp - M) - 0.0002 * sin(Om);
      var P = 0.207 * E * sin(M) + 0.0024 * E * sin(2 * M) - 0.0392 * sin(Mp) + 0.0116 * sin(2 * Mp) -
        0.0073 * E * sin(Mp + M) + 0.0067 * E * sin(Mp - M) + 0.0118 * sin(2 * F1);
      var Q = 5.2207 - 0.0048 * E * cos(M) + 0.002 * E * cos(2 * M) - 0.3299 * cos(Mp) -
        0.006 * E * cos(Mp + M) + 0.0041 * E * cos(Mp - M);
      var g = Math.abs((P * cos(F1) + Q * sin(F1)) * (1 - 0.0048 * Math.abs(cos(F1))));
      var u = 0.0059 + 0.0046 * E * cos(M) - 0.0182 * cos(Mp) + 0.0004 * cos(2 * Mp) - 0.0005 * cos(M + Mp);
      var kind = null;
      if (solar) {
        if (g < 0.9972) kind = u < 0 ? 'total' : u > 0.0047 || u >= 0.00464 * Math.sqrt(1 - g * g) ? 'annular' : 'total';
        else if (g < 0.9972 + Math.abs(u)) kind = u < 0 ? 'total' : 'annular';
        else if (g < 1.5433 + u) kind = 'partial';
      } else if ((1.5573 + u - g) / 0.545 > 0) {
        var umbra = (1.0128 - u - g) / 0.545;
        kind = umbra >= 1 ? 'total' : umbra > 0 ? 'partial' : 'penumbral';
      }
      if (kind) {
        var year = 2000 + k / 12.3685;
        var ms = Math.round((jde - deltaT(year) / 86400 - 2440587.5) * 86400000 / 60000) * 60000;
        result = { body: solar ? 'solar' : 'lunar', kind: kind, ms: ms };
      }
    }
    eclipseCache[k] = result;
    return result;
  }
  // The eclipse whose peak falls on civil day j in the zone, or null.
  function eclipseOn(j) {
    var k0 = Math.round((j - 2451550.1) / 29.530588861);
    for (var k = k0 - 1; k <= k0 + 1; k++) {
      var list = [eclipseAt(k), eclipseAt(k + 0.5)];
      for (var i = 0; i < 2; i++) if (list[i] && localParts(list[i].ms).jd === j) return list[i];
    }
    return null;
  }

  // ---- texts -------------------------------------------------------------------------------

  var TIB_DIGITS = '༠༡༢༣༤༥༦༧༨༩';
  function tibNumeral(n) { return String(n).replace(/[0-9]/g, function (c) { return TIB_DIGITS.charAt(+c); }); }
  // Monday .. Sunday
  var TIB_WEEKDAYS = [['གཟའ་ཟླ་བ', 'ཟླ་བ', 'Za Dawa'], ['གཟའ་མིག་དམར', 'མིག་དམར', 'Za Migmar'],
    ['གཟའ་ལྷག་པ', 'ལྷག་པ', 'Za Lhakpa'], ['གཟའ་ཕུར་བུ', 'ཕུར་བུ', 'Za Phurbu'], ['གཟའ་པ་སངས', 'པ་སངས', 'Za Pasang'],
    ['གཟའ་སྤེན་པ', 'སྤེན་པ', 'Za Penpa'], ['གཟའ་ཉི་མ', 'ཉི་མ', 'Za Nyima']];
  var TIB_ELEMENTS = ['ཤིང', 'མེ', 'ས', 'ལྕགས', 'ཆུ'];
  var TIB_ANIMALS = ['བྱི', 'གླང', 'སྟག', 'ཡོས', 'འབྲུག', 'སྦྲུལ', 'རྟ', 'ལུག', 'སྤྲེལ', 'བྱ', 'ཁྱི', 'ཕག'];

  var TEXT = {
    en: {
      bcp47: 'en', native: 'English', english: 'English', plurals: ['one', 'other'],
      months: ['January', 'February', 'March', 'April', 'May', 'June', 'July', 'August', 'September', 'October', 'November', 'December'],
      monthsOf: null,
      monthsShort: ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'],
      weekdays: ['Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday', 'Sunday'],
      weekdaysShort: ['Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat', 'Sun'],
      planets: ['Moon', 'Mars', 'Mercury', 'Jupiter', 'Venus', 'Saturn', 'Sun'],
      elements: ['Wood', 'Fire', 'Earth', 'Iron', 'Water'],
      animals: ['Mouse', 'Ox', 'Tiger', 'Hare', 'Dragon', 'Snake', 'Horse', 'Sheep', 'Monkey', 'Bird', 'Dog', 'Pig'],
      tibMonths: ['Chu Dawa', 'Wo Dawa', 'Nagpa Dawa', 'Saga Dawa', 'Nrön Dawa', 'Chutö Dawa', 'Drozhin Dawa',
        'Trum Dawa', 'Takar Dawa', 'Mindruk Dawa', 'Go Dawa', 'Gyal Dawa'],
      ordinals: ['First', 'Second', 'Third', 'Fourth', 'Fifth', 'Sixth', 'Seventh', 'Eighth', 'Ninth', 'Tenth', 'Eleventh', 'Twelfth'],
      ordinal: '{o} month', leapOrdinal: '{o} month, leap', leapName: '{name} (leap)',
      date: '{d} {month} {y}', dateNoYear: '{d} {month}', dateShort: '{d} {mon}', monthTitle: '{month} {y}',
      yearLabel: 'Year {number} · {element} {animal}',
      phases: { new: 'New moon', waxingCrescent: 'Waxing crescent', firstQuarter: 'First quarter', waxingGibbous: 'Waxing gibbous',
        full: 'Full moon', waningGibbous: 'Waning gibbous', lastQuarter: 'Last quarter', waningCrescent: 'Waning crescent' },
      moonLabel: '{phase}, {p}% lit', lit: ' · {p}% lit',
      unit: 'lunar day', label: 'Today', more: 'Tap for the whole day', upcomingTitle: 'Coming up',
      todayWords: ['Yesterday', 'Today', 'Tomorrow'], prevDay: 'Previous day', nextDay: 'Next day',
      dayTitle: 'Lunar day {lunar} · {month}',
      facts: { lunar: 'Lunar day', month: 'Tibetan month', year: 'Year', weekday: 'Weekday', moon: 'Moon', haircut: 'Haircut', eclipse: 'Eclipse' },
      skipped: 'Lunar day {n} is omitted', movedHere: '; its observances are kept today',
      repeated: 'Lunar day {n} is doubled; this is its second day',
      doubledFirst: 'Lunar day {n} is doubled; this is its first day.', keptTomorrow: ' Its observances are kept tomorrow.',
      leapNotice: 'A leap month: the monthly practice days are kept, the great festivals fall in the regular month that follows.',
      a11yLunar: 'lunar day {n}',
      countToday: 'Today', countTomorrow: 'Tomorrow', countDays: ['In {n} day', 'In {n} days'],
      eclipses: { solar: { total: 'Total solar eclipse', annular: 'Annular solar eclipse', partial: 'Partial solar eclipse' },
        lunar: { total: 'Total lunar eclipse', partial: 'Partial lunar eclipse', penumbral: 'Penumbral lunar eclipse' } },
      peakText: 'Greatest at {time}', peakFact: ' · greatest at {time}',
      legend: '● practice day   ◆ great festival   ◍ eclipse', markedTitle: 'Practice days this month',
      empty: 'Nothing in the coming year matches “{q}”.', emptyFilter: 'No such days in the coming year.',
      reminderTitle: 'Tomorrow: {title}', stale: 'Open the app to bring the calendar up to date',
      haircutLead: 'Haircut:', verdicts: ['Unfavourable', 'Favourable'],
      haircut: ['Shortens life', 'Brings illness', 'Wealth increases', 'Complexion brightens', 'Possessions increase',
        'Complexion fades', 'Quarrels arise', 'Long life', 'Good company', 'Radiance grows', 'Mind grows clear and wise',
        'Danger to life', 'Good qualities grow', 'Gain of wealth', 'Good fortune', 'Brings illness', 'Complexion darkens',
        'Loss of possessions', 'Long life', 'Poverty and hunger', 'Contagious illness', 'Enjoyments increase',
        'Wealth increases', 'Contagious illness', 'Harms the eyes', 'Happiness', 'Virtue increases', 'Quarrels arise',
        'Life-force wanders', 'Danger of death'],
      obs: {
        medicine: ['Medicine Buddha day', 'Medicine Buddha', '8th lunar day',
          'The eighth lunar day is dedicated to the Medicine Buddha, Sangye Menla: his mantra and prayers are recited for health and healing.'],
        guru: ['Guru Rinpoche day', 'Guru Rinpoche', '10th lunar day · tsog offering',
          'The tenth lunar day honours Padmasambhava, Guru Rinpoche. Practitioners gather for a tsog, a feast offering.'],
        full: ['Full moon · Amitabha', 'Full moon', '15th lunar day',
          'The full moon is a day of Amitabha Buddha. Vows are renewed, and the effect of deeds, good and bad, is said to be multiplied.'],
        dakini: ['Dakini day', 'Dakini day', '25th lunar day · tsog offering',
          'The twenty-fifth lunar day belongs to the dakinis, the female beings of wisdom; a tsog offering is made.'],
        new: ['New moon · Shakyamuni', 'New moon', '30th lunar day',
          'The new moon is a day of Buddha Shakyamuni, kept with confession, purification and the renewal of vows.'],
        losar: ['Losar, the Tibetan New Year', 'Losar', 'New year {number}, {element} {animal}',
          'The first day of the first month opens the new year with offerings, prayers and visits to family and monasteries.'],
        chotrul: ['Chotrul Düchen, Day of Miracles', 'Chotrul Düchen', 'Full moon of the first month',
          'The fifteenth day of the first month recalls the miracles the Buddha displayed at Shravasti. It closes the Losar season, and deeds are said to be multiplied ten million times.'],
        saga: ['Saga Dawa Düchen', 'Saga Dawa', 'Full moon of the fourth month',
          'The Buddha’s birth, enlightenment and parinirvana are remembered on the full moon of Saga Dawa, the holiest day of the year.'],
        chokhor: ['Chökhor Düchen', 'Chökhor Düchen', '4th day of the sixth month',
          'The Buddha’s first teaching: the turning of the wheel of Dharma at Sarnath, on the Four Noble Truths.'],
        lhabab: ['Lhabab Düchen', 'Lhabab Düchen', '22nd day of the ninth month',
          'The Buddha’s descent from the heaven of the Thirty-Three, where he had taught his mother.']
      },
      ui: {
        'today.label': 'Today', 'phone.tab.month': 'Month', 'view.upcoming.label': 'Upcoming', 'phone.tab.more': 'More',
        'page.title': 'Tibetan Lunar Calendar', 'nav.nextDay': 'Next day', 'nav.previousDay': 'Previous day',
        'nav.backToCurrentMonth': '← This month', 'nav.previous': 'Previous month', 'nav.next': 'Next month',
        'view.grid.label': 'Show as a grid', 'view.list.label': 'Show as a list',
        'grid.monthStart': 'Mo. {n}', 'grid.monthStartSpoken': 'start of Tibetan month {n}',
        'search.placeholder': 'Search practice days',
        'subscribe.feed.all.label': 'All practice days', 'subscribe.feed.tsog.label': 'Tsog days',
        'subscribe.feed.festivals.label': 'Great festivals',
        'app.language': 'Language', 'notify.enable': 'Reminders',
        'phone.notify.note': 'A reminder comes the evening before each practice day, at the time you choose.',
        'phone.widget.heading': 'Widget',
        'phone.widget.lead': 'Keep the lunar day on your home screen: the moon, its Tibetan numeral and the next practice day.',
        'about.heading': 'About',
        'about.p1': 'This calendar counts the days by the Phugpa system of the Tibetan calendar: lunar days, omitted and doubled days, leap months, and the element and animal of the year.',
        'about.p2': 'Practice days, great festivals, the phase of the moon and eclipses are all worked out on this phone from the date.',
        'about.haircutBefore': '✂ The haircut readings for each lunar day are the traditional ones kept in ',
        'about.haircutLink': 'Tibetan almanacs', 'about.haircutAfter': '; they are given as a custom, not as advice.',
        'about.sourcesBefore': 'Background: ', 'about.sourcesWiki': '“Tibetan calendar”, Wikipedia',
        'about.sourcesMiddle': ', under ', 'about.sourcesLicence': 'CC BY-SA 4.0',
        'about.sourcesLibraryBefore': '. The arithmetic follows ',
        'about.sourcesLibrary': 'S. Janson, “Tibetan Calendar Mathematics”, and J. Meeus, “Astronomical Algorithms” for eclipses',
        'about.sourcesLibraryAfter': '.',
        'phone.offline': 'Everything works offline.',
        'phone.onboard.reminders.title': 'Reminders',
        'phone.onboard.reminders.body': 'A quiet note the evening before practice days and great festivals.',
        'phone.onboard.turnOn': 'Turn on', 'phone.onboard.notNow': 'Not now',
        'phone.widget.title': 'Add the widget', 'phone.onboard.done': 'Done'
      }
    },
    uk: {
      bcp47: 'uk', native: 'Українська', english: 'Ukrainian', plurals: ['one', 'few', 'many', 'other'],
      months: ['Січень', 'Лютий', 'Березень', 'Квітень', 'Травень', 'Червень', 'Липень', 'Серпень', 'Вересень', 'Жовтень', 'Листопад', 'Грудень'],
      monthsOf: ['січня', 'лютого', 'березня', 'квітня', 'травня', 'червня', 'липня', 'серпня', 'вересня', 'жовтня', 'листопада', 'грудня'],
      monthsShort: ['січ.', 'лют.', 'бер.', 'квіт.', 'трав.', 'черв.', 'лип.', 'серп.', 'вер.', 'жовт.', 'лист.', 'груд.'],
      weekdays: ['Понеділок', 'Вівторок', 'Середа', 'Четвер', 'П’ятниця', 'Субота', 'Неділя'],
      weekdaysShort: ['Пн', 'Вт', 'Ср', 'Чт', 'Пт', 'Сб', 'Нд'], weekdaysInline: true,
      planets: ['Місяць', 'Марс', 'Меркурій', 'Юпітер', 'Венера', 'Сатурн', 'Сонце'],
      elements: ['Дерево', 'Вогонь', 'Земля', 'Залізо', 'Вода'],
      elementAdj: [['Дерев’яний', 'Дерев’яна'], ['Вогняний', 'Вогняна'], ['Земляний', 'Земляна'], ['Залізний', 'Залізна'], ['Водяний', 'Водяна']],
      animals: ['Миша', 'Бик', 'Тигр', 'Заєць', 'Дракон', 'Змія', 'Кінь', 'Вівця', 'Мавпа', 'Птах', 'Пес', 'Свиня'],
      animalFem: [1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 1],
      tibMonths: ['Чу Дава', 'Во Дава', 'Нагпа Дава', 'Сага Дава', 'Ньон Дава', 'Чутьо Дава', 'Дрожин Дава',
        'Трум Дава', 'Такар Дава', 'Міндрук Дава', 'Го Дава', 'Г’ял Дава'],
      ordinals: ['Перший', 'Другий', 'Третій', 'Четвертий', 'П’ятий', 'Шостий', 'Сьомий', 'Восьмий', 'Дев’ятий', 'Десятий', 'Одинадцятий', 'Дванадцятий'],
      ordinal: '{o} місяць', leapOrdinal: '{o} місяць, додатковий', leapName: '{name} (додатковий)',
      date: '{d} {month} {y}', dateNoYear: '{d} {month}', dateShort: '{d} {mon}', monthTitle: '{month} {y}',
      yearLabel: 'Рік {number} · {element} {animal}',
      phases: { new: 'Молодик', waxingCrescent: 'Молодий серп', firstQuarter: 'Перша чверть', waxingGibbous: 'Місяць росте',
        full: 'Повня', waningGibbous: 'Місяць спадає', lastQuarter: 'Остання чверть', waningCrescent: 'Старий серп' },
      moonLabel: '{phase}, освітлено {p}%', lit: ' · освітлено {p}%',
      unit: 'місячний день', label: 'Сьогодні', more: 'Торкніться, щоб побачити весь день', upcomingTitle: 'Незабаром',
      todayWords: ['Учора', 'Сьогодні', 'Завтра'], prevDay: 'Попередній день', nextDay: 'Наступний день',
      dayTitle: 'Місячний день {lunar} · {month}',
      facts: { lunar: 'Місячний день', month: 'Тибетський місяць', year: 'Рік', weekday: 'День тижня', moon: 'Місяць', haircut: 'Стрижка', eclipse: 'Затемнення' },
      skipped: 'Місячний день {n} пропущено', movedHere: '; його дні практики припадають на сьогодні',
      repeated: 'Місячний день {n} подвоєний; це його другий день',
      doubledFirst: 'Місячний день {n} подвоєний; це його перший день.', keptTomorrow: ' Його дні практики припадають на завтра.',
      leapNotice: 'Додатковий місяць: щомісячні дні практики зберігаються, великі свята припадають на звичайний місяць, що йде за ним.',
      a11yLunar: 'місячний день {n}',
      countToday: 'Сьогодні', countTomorrow: 'Завтра', countDays: ['Через {n} день', 'Через {n} дні', 'Через {n} днів'],
      eclipses: { solar: { total: 'Повне сонячне затемнення', annular: 'Кільцеподібне сонячне затемнення', partial: 'Часткове сонячне затемнення' },
        lunar: { total: 'Повне місячне затемнення', partial: 'Часткове місячне затемнення', penumbral: 'Півтіньове місячне затемнення' } },
      peakText: 'Найбільша фаза о {time}', peakFact: ' · найбільша фаза о {time}',
      legend: '● день практики   ◆ велике свято   ◍ затемнення', markedTitle: 'Дні практики цього місяця',
      empty: 'На найближчий рік нічого не знайдено за запитом «{q}».', emptyFilter: 'Таких днів на найближчий рік немає.',
      reminderTitle: 'Завтра: {title}', stale: 'Відкрийте застосунок, щоб оновити календар',
      haircutLead: 'Стрижка:', verdicts: ['Несприятливо', 'Сприятливо'],
      haircut: ['Скорочує життя', 'Приносить хворобу', 'Статок зростає', 'Обличчя світлішає', 'Майно примножується',
        'Обличчя тьмяніє', 'Сварки', 'Довге життя', 'Добре товариство', 'Сяйво зростає', 'Розум яснішає, мудрість зростає',
        'Загроза життю', 'Добрі якості зростають', 'Здобуток статків', 'Удача', 'Приносить хворобу', 'Обличчя темніє',
        'Втрата майна', 'Довге життя', 'Бідність і голод', 'Заразна хвороба', 'Достаток зростає',
        'Статок зростає', 'Заразна хвороба', 'Шкодить очам', 'Щастя', 'Чеснота зростає', 'Сварки',
        'Життєва сила блукає', 'Загроза смерті'],
      obs: {
        medicine: ['День Будди Медицини', 'Будда Медицини', '8-й місячний день',
          'Восьмий місячний день присвячений Будді Медицини, Санґ’є Менла: читають його мантру й молитви про здоров’я і зцілення.'],
        guru: ['День Гуру Рінпоче', 'Гуру Рінпоче', '10-й місячний день · цоґ',
          'Десятий місячний день вшановує Падмасамбгаву, Гуру Рінпоче. Практики збираються на цоґ — підношення-бенкет.'],
        full: ['Повня · Амітабга', 'Повня', '15-й місячний день',
          'Повня — день Будди Амітабги. Оновлюють обітниці; кажуть, що наслідки вчинків, добрих і злих, примножуються.'],
        dakini: ['День дакінь', 'День дакінь', '25-й місячний день · цоґ',
          'Двадцять п’ятий місячний день належить дакіні, жіночим істотам мудрості; роблять підношення цоґ.'],
        new: ['Молодик · Шак’ямуні', 'Молодик', '30-й місячний день',
          'Молодик — день Будди Шак’ямуні, час сповіді, очищення й оновлення обітниць.'],
        losar: ['Лосар, тибетський Новий рік', 'Лосар', 'Новий рік {number}, {element} {animal}',
          'Перший день першого місяця відкриває новий рік підношеннями, молитвами й відвідинами родини та монастирів.'],
        chotrul: ['Чотрул Дючен, День чудес', 'Чотрул Дючен', 'Повня першого місяця',
          'П’ятнадцятий день першого місяця згадує чудеса, які Будда явив у Шравасті. Ним завершується пора Лосару; кажуть, що вчинки цього дня примножуються в десять мільйонів разів.'],
        saga: ['Сага Дава Дючен', 'Сага Дава', 'Повня четвертого місяця',
          'Народження, просвітлення й паранірвану Будди згадують у повню Сага Дава — найсвятіший день року.'],
        chokhor: ['Чокхор Дючен', 'Чокхор Дючен', '4-й день шостого місяця',
          'Перше вчення Будди: поворот колеса Дгарми в Сарнатгі, про Чотири благородні істини.'],
        lhabab: ['Лхабаб Дючен', 'Лхабаб Дючен', '22-й день дев’ятого місяця',
          'Сходження Будди з неба Тридцяти трьох, де він навчав свою матір.']
      },
      ui: {
        'today.label': 'Сьогодні', 'phone.tab.month': 'Місяць', 'view.upcoming.label': 'Найближчі', 'phone.tab.more': 'Більше',
        'page.title': 'Тибетський місячний календар', 'nav.nextDay': 'Наступний день', 'nav.previousDay': 'Попередній день',
        'nav.backToCurrentMonth': '← Цей місяць', 'nav.previous': 'Попередній місяць', 'nav.next': 'Наступний місяць',
        'view.grid.label': 'Показати сіткою', 'view.list.label': 'Показати списком',
        'grid.monthStart': 'Міс. {n}', 'grid.monthStartSpoken': 'початок тибетського місяця {n}',
        'search.placeholder': 'Пошук днів практики',
        'subscribe.feed.all.label': 'Усі дні практики', 'subscribe.feed.tsog.label': 'Дні цоґ',
        'subscribe.feed.festivals.label': 'Великі свята',
        'app.language': 'Мова', 'notify.enable': 'Нагадування',
        'phone.notify.note': 'Нагадування приходить увечері напередодні кожного дня практики, у вибраний вами час.',
        'phone.widget.heading': 'Віджет',
        'phone.widget.lead': 'Місячний день на головному екрані: місяць, тибетське число й найближчий день практики.',
        'about.heading': 'Про застосунок',
        'about.p1': 'Цей календар лічить дні за системою Пхуґпа тибетського календаря: місячні дні, пропущені й подвоєні дні, додаткові місяці, стихію та тварину року.',
        'about.p2': 'Дні практики, великі свята, фазу місяця й затемнення обчислено на цьому телефоні з дати.',
        'about.haircutBefore': '✂ Прикмети стрижки для кожного місячного дня — традиційні, з ',
        'about.haircutLink': 'тибетських альманахів', 'about.haircutAfter': '; це звичай, а не порада.',
        'about.sourcesBefore': 'Довідка: ', 'about.sourcesWiki': '«Tibetan calendar», Вікіпедія',
        'about.sourcesMiddle': ', за ліцензією ', 'about.sourcesLicence': 'CC BY-SA 4.0',
        'about.sourcesLibraryBefore': '. Обчислення — за ',
        'about.sourcesLibrary': 'S. Janson, «Tibetan Calendar Mathematics», а затемнення — за J. Meeus, «Astronomical Algorithms»',
        'about.sourcesLibraryAfter': '.',
        'phone.offline': 'Усе працює без мережі.',
        'phone.onboard.reminders.title': 'Нагадування',
        'phone.onboard.reminders.body': 'Тиха нотатка ввечері перед днями практики й великими святами.',
        'phone.onboard.turnOn': 'Увімкнути', 'phone.onboard.notNow': 'Не зараз',
        'phone.widget.title': 'Додайте віджет', 'phone.onboard.done': 'Готово'
      }
    }
  };

  function fmt(s, p) { return s.replace(/\{(\w+)\}/g, function (m, k) { return k in p ? String(p[k]) : m; }); }
  function pickLocale(code) {
    var c = String(code || '').toLowerCase().replace('_', '-').split('-')[0];
    return LOCALES.indexOf(c) >= 0 ? c : LOCALES[0];
  }
  function textFor(code) { return TEXT[pickLocale(code)]; }
  function plural(L, forms, n) {
    if (forms.length === 2) return fmt(forms[n === 1 ? 0 : 1], { n: n });
    var a = n % 10, b = n % 100;
    return fmt(forms[a === 1 && b !== 11 ? 0 : a >= 2 && a <= 4 && (b < 12 || b > 14) ? 1 : 2], { n: n });
  }

  function dateText(L, j, pattern) {
    var c = civil(j);
    return fmt(L[pattern || 'date'], { d: c.d, y: c.y, month: (L.monthsOf || L.months)[c.m - 1], mon: L.monthsShort[c.m - 1] });
  }
  // A weekday inside a sentence: Ukrainian writes it in lower case.
  function weekdayInline(L, j) { var w = L.weekdays[isoWeekday(j) - 1]; return L.weekdaysInline ? w.toLowerCase() : w; }
  function monthTitle(L, y, m) { return fmt(L.monthTitle, { month: L.months[m - 1], y: y }); }
  function timeText(ms) { var p = localParts(ms); return pad(p.h, 2) + ':' + pad(p.mi, 2); }

  function yearParts(L, tibYear) {
    var cyc = (((tibYear - 4) % 60) + 60) % 60, el = Math.floor((cyc % 10) / 2), an = cyc % 12;
    var element = L.elementAdj ? L.elementAdj[el][L.animalFem[an]] : L.elements[el];
    return { number: tibYear + 127, element: element, animal: L.animals[an], el: el, an: an, fem: cyc % 2 };
  }
  function yearVM(L, tibYear) {
    var y = yearParts(L, tibYear);
    return { label: fmt(L.yearLabel, y), element: L.elements[y.el], animal: y.animal, number: y.number };
  }
  function tibMonthVM(L, tm) {
    var o = fmt(tm.leap ? L.leapOrdinal : L.ordinal, { o: L.ordinals[tm.month - 1] });
    var name = L.tibMonths[tm.month - 1];
    return { number: tm.month, name: tm.leap ? fmt(L.leapName, { name: name }) : name, ordinal: o };
  }
  function tibWeekdayVM(L, j) {
    var w = TIB_WEEKDAYS[isoWeekday(j) - 1];
    return { script: w[0], short: w[1], latin: w[2], planet: L.planets[isoWeekday(j) - 1] };
  }
  function phaseKey(lunar) {
    return lunar === 30 ? 'new' : lunar < 8 ? 'waxingCrescent' : lunar === 8 ? 'firstQuarter' : lunar < 15 ? 'waxingGibbous' :
      lunar === 15 ? 'full' : lunar < 23 ? 'waningGibbous' : lunar === 23 ? 'lastQuarter' : 'waningCrescent';
  }
  function moonOf(L, info) {
    var p = info.progress, illum = Math.round((1 - Math.cos(p * Math.PI / 15)) / 2 * 1000) / 1000;
    var key = phaseKey(info.lunar), pct = Math.round(illum * 100);
    return { phase: key, moon: L.phases[key], moonLabel: fmt(L.moonLabel, { phase: L.phases[key], p: pct }),
      illumination: illum, waxing: p < 15, pct: pct };
  }
  function observances(L, info) {
    return info.keys.map(function (k) {
      var o = L.obs[k], festival = !MONTHLY_KEYS[k];
      var note = k === 'losar' ? fmt(o[2], yearParts(L, info.month.year)) : o[2];
      return { key: k, kind: festival ? 'festival' : TSOG[k] ? 'tsog' : 'monthly', festival: festival, tsog: !!TSOG[k],
        title: o[0], short: o[1], note: note, detail: o[3] };
    });
  }
  function eclipseVM(L, j) {
    var e = eclipseOn(j);
    if (!e) return null;
    var off = state.tz.offset(e.ms), t = timeText(e.ms), sign = off < 0 ? '-' : '+', a = Math.abs(off) / 60000;
    return { body: e.body, kind: e.kind, peak: isoOf(localParts(e.ms).jd) + 'T' + t + sign + pad(Math.floor(a / 60), 2) + ':' + pad(a % 60, 2),
      text: L.eclipses[e.body][e.kind], peakText: fmt(L.peakText, { time: t }), time: t };
  }
  function haircutVM(L, lunar) {
    var good = [3, 4, 5, 8, 9, 10, 11, 13, 14, 15, 19, 22, 23, 26, 27].indexOf(lunar) >= 0;
    return { day: lunar, favourable: good, text: L.haircut[lunar - 1], verdict: L.verdicts[good ? 1 : 0], lead: L.haircutLead };
  }
  function countdown(L, away) {
    return away === 0 ? L.countToday : away === 1 ? L.countTomorrow : plural(L, L.countDays, away);
  }
  function bare(o) { var r = {}; for (var k in o) if (o[k] !== null && o[k] !== undefined) r[k] = o[k]; return r; }

  // One DayRowVM (withCount: the countdown fields of the Upcoming and Today lists).
  function row(L, j, today, withCount) {
    var info = dayInfo(j), c = civil(j), moon = moonOf(L, info), obs = observances(L, info), ecl = eclipseVM(L, j);
    var wd = isoWeekday(j);
    var spoken = [L.weekdays[wd - 1] + ' ' + dateText(L, j, 'dateNoYear'), fmt(L.a11yLunar, { n: info.lunar }), moon.moon]
      .concat(obs.map(function (o) { return o.title; }), ecl ? [ecl.text] : []).join(', ');
    return bare({
      iso: isoOf(j), westernDay: c.d, westernMonth: c.m, weekday: wd, lunar: info.lunar, numeral: tibNumeral(info.lunar),
      tibetanMonth: info.month.month, illumination: moon.illumination, waxing: moon.waxing, phase: moon.phase,
      moon: moon.moon, moonLabel: moon.moonLabel, isToday: j === today, marked: obs.length > 0,
      festival: obs.some(function (o) { return o.festival; }), tsog: obs.some(function (o) { return o.tsog; }),
      observances: obs.map(bare), tibWeekday: tibWeekdayVM(L, j).script,
      eclipse: ecl && eclipseOut(ecl), skipped: skippedText(L, info), repeated: repeatedText(L, info),
      dateShort: dateText(L, j, 'dateShort'), weekdayShort: L.weekdaysShort[wd - 1],
      away: j - today, countdown: withCount ? countdown(L, j - today) : null, soon: withCount ? j - today <= 3 : null,
      a11y: spoken
    });
  }
  function eclipseOut(e) { return { body: e.body, kind: e.kind, peak: e.peak, text: e.text, peakText: e.peakText }; }
  function skippedText(L, info) {
    return info.skipped ? fmt(L.skipped, { n: info.skipped }) + (info.moved ? L.movedHere : '') : null;
  }
  function repeatedText(L, info) { return info.doubledSecond ? fmt(L.repeated, { n: info.lunar }) : null; }
  function matches(info, filter) {
    return info.keys.length > 0 && (filter === 'tsog' ? info.keys.some(function (k) { return TSOG[k]; }) :
      filter === 'festivals' ? info.keys.some(function (k) { return !MONTHLY_KEYS[k]; }) : true);
  }

  // ---- methods -----------------------------------------------------------------------------

  function init(a) {
    var zone = typeof a.zone === 'string' ? a.zone : '';
    var js = engineZone();
    state.zone = zone;
    state.tz = makeZone(zone);
    var agrees = clockAgrees() && zone !== '';
    return { apiVersion: 3, build: BUILD, zone: zone, jsZone: js, consistent: agrees, today: isoOf(todayJd()),
      locales: LOCALES.slice(), defaultLocale: LOCALES[0] };
  }
  function messages(a) {
    var L = textFor(a.locale), strings = {};
    for (var k in L.ui) strings[k] = L.ui[k];
    return { locale: typeof a.locale === 'string' ? a.locale : pickLocale(a.locale), bcp47: L.bcp47, draft: false,
      strings: strings, plurals: L.plurals.slice(), fallback: [] };
  }
  function locales(a) {
    return { current: pickLocale(a.locale), locales: LOCALES.map(function (c) {
      var L = TEXT[c];
      return { code: c, bcp47: L.bcp47, native: L.native, english: L.english, draft: false, coverage: 100, missing: 0 };
    }) };
  }
  function resolveLocale(a) {
    var list = Array.isArray(a && a.preferred) ? a.preferred : [];
    for (var i = 0; i < list.length; i++) {
      var c = String(list[i]).toLowerCase().replace('_', '-').split('-')[0];
      if (LOCALES.indexOf(c) >= 0) return { locale: c };
    }
    return { locale: LOCALES[0] };
  }
  function today(a) {
    var L = textFor(a.locale), j = todayJd(), info = dayInfo(j), moon = moonOf(L, info), ecl = eclipseVM(L, j);
    var up = [];
    for (var k = j + 1; k <= j + 60 && up.length < 4; k++) if (dayInfo(k).keys.length) up.push(row(L, k, j, true));
    return bare({
      iso: isoOf(j), zone: state.zone, title: L.ui['page.title'], label: L.label, date: dateText(L, j),
      weekday: L.weekdays[isoWeekday(j) - 1], weekdayTibetan: tibWeekdayVM(L, j), lunar: info.lunar,
      numeral: tibNumeral(info.lunar), unit: L.unit, phase: moon.phase, moon: moon.moon, moonLabel: moon.moonLabel,
      illumination: moon.illumination, waxing: moon.waxing, tibetanMonth: tibMonthVM(L, info.month),
      year: bare(yearVM(L, info.month.year)), observances: observances(L, info).map(bare),
      eclipse: ecl && eclipseOut(ecl), haircut: haircutVM(L, info.lunar), skipped: skippedText(L, info),
      repeated: repeatedText(L, info), more: L.more, upcomingTitle: L.upcomingTitle, upcoming: up
    });
  }
  function day(a) {
    var L = textFor(a.locale), j = parseIso(a.date, 'day: date'), t = todayJd(), info = dayInfo(j);
    var r = row(L, j, t, false), moon = moonOf(L, info), ecl = eclipseVM(L, j), hc = haircutVM(L, info.lunar);
    var tm = tibMonthVM(L, info.month), y = yearParts(L, info.month.year), wd = isoWeekday(j), tw = tibWeekdayVM(L, j);
    var facts = [
      { id: 'lunar', label: L.facts.lunar, parts: [{ text: String(info.lunar) }, { text: ' ' + tibNumeral(info.lunar), tibetan: true }] },
      { id: 'month', label: L.facts.month, parts: [{ text: tm.ordinal + ' · ' + tm.name }] },
      { id: 'year', label: L.facts.year, parts: [{ text: fmt(L.yearLabel, y) }, { text: ' ' + TIB_ELEMENTS[y.el] + '་' +
        (y.fem ? 'མོ' : 'ཕོ') + '་' + TIB_ANIMALS[y.an] + ' ' + tibNumeral(y.number), tibetan: true }] },
      { id: 'weekday', label: L.facts.weekday, parts: [{ text: L.weekdays[wd - 1] + ' · ' }, { text: tw.script, tibetan: true },
        { text: ' ' + tw.latin + ' — ' + tw.planet }] },
      { id: 'moon', label: L.facts.moon, parts: [{ text: moon.moon }, { text: fmt(L.lit, { p: moon.pct }), muted: true }] },
      { id: 'haircut', label: L.facts.haircut, parts: [{ text: hc.text }, { text: ' · ' + hc.verdict.toLowerCase(), muted: true }] }
    ];
    if (ecl) facts.push({ id: 'eclipse', label: L.facts.eclipse, parts: [{ text: ecl.text }, { text: fmt(L.peakFact, { time: ecl.time }), muted: true }] });
    var notes = [];
    if (info.doubledFirst) notes.push(fmt(L.doubledFirst, { n: info.lunar }) + (dayInfo(j + 1).keys.length ? L.keptTomorrow : ''));
    if (r.skipped) notes.push(r.skipped + '.');
    if (r.repeated) notes.push(r.repeated + '.');
    if (info.month.leap) notes.push(L.leapNotice);
    function step(k, label) { return { iso: isoOf(k), label: label, date: dateText(L, k, 'dateNoYear') }; }
    delete r.away; delete r.countdown; delete r.soon;
    r.title = fmt(L.dayTitle, { lunar: info.lunar, month: tm.name });
    r.heading = dateText(L, j);
    r.weekdayLong = L.weekdays[wd - 1];
    r.weekdayTibetan = tw;
    if (Math.abs(j - t) <= 1) r.todayWord = L.todayWords[j - t + 1];
    r.year = bare(yearVM(L, info.month.year));
    r.facts = facts;
    if (notes.length) r.notice = notes.join(' ');
    r.prev = step(j - 1, L.prevDay);
    r.next = step(j + 1, L.nextDay);
    r.haircut = hc;
    return r;
  }
  function days(a) {
    var L = textFor(a.locale), j = parseIso(a.around, 'days: around'), t = todayJd();
    var before = Math.max(0, Math.min(400, a.before === undefined ? 30 : a.before | 0));
    var after = Math.max(0, Math.min(400, a.after === undefined ? 30 : a.after | 0)), out = [];
    for (var k = j - before; k <= j + after; k++) out.push(row(L, k, t, false));
    return { from: out[0].iso, around: isoOf(j), days: out };
  }
  function monthArgs(a, fn) {
    var y = a.year, m = a.month;
    if (y !== Math.floor(y) || m !== Math.floor(m) || m < 1 || m > 12 || y < 1000 || y > 9999) {
      throw new Error(fn + ': year and month must be whole numbers (month 1..12), got ' + JSON.stringify({ year: y, month: m }));
    }
    return [y, m];
  }
  function month(a) {
    var L = textFor(a.locale), ym = monthArgs(a, 'month'), y = ym[0], m = ym[1], t = todayJd();
    var first = jdn(y, m, 1), len = monthLength(y, m), rows = [], tms = [], seen = {};
    for (var k = first; k < first + len; k++) {
      rows.push(row(L, k, t, false));
      var tm = dayInfo(k).month;
      if (!seen[tm.n]) { seen[tm.n] = 1; tms.push(tm); }
    }
    var names = tms.map(function (tm) { return tibMonthVM(L, tm).name; });
    return {
      id: pad(y, 4) + '-' + pad(m, 2), year: y, month: m, title: monthTitle(L, y, m),
      subtitle: names.join(' – ') + ' · ' + yearVM(L, tms[tms.length - 1].year).label,
      isCurrent: t >= first && t < first + len, weekdayHeaders: L.weekdaysShort.slice(), leading: isoWeekday(first) - 1,
      days: rows, tibetanMonths: tms.map(function (tm) { return tibMonthVM(L, tm); }), legend: L.legend,
      marked: rows.filter(function (r) { return r.marked; }).map(function (r) { return r.iso; }), markedTitle: L.markedTitle,
      prev: m === 1 ? { year: y - 1, month: 12 } : { year: y, month: m - 1 },
      next: m === 12 ? { year: y + 1, month: 1 } : { year: y, month: m + 1 }
    };
  }
  function fold(s) { return String(s).normalize('NFD').replace(/[\u0300-\u036f]/g, '').replace(/[’']/g, '').toLowerCase(); }
  function upcoming(a) {
    var L = textFor(a.locale), t = todayJd(), filter = ['tsog', 'festivals'].indexOf(a.filter) >= 0 ? a.filter : 'all';
    var query = typeof a.query === 'string' ? a.query : '', q = fold(query.trim()), found = [];
    for (var k = t; k < t + 366; k++) {
      var info = dayInfo(k);
      if (!matches(info, filter)) continue;
      if (q) {
        var hay = observances(L, info).map(function (o) { return [o.title, o.short, o.note, o.detail].join(' '); }).join(' ');
        var e = eclipseOn(k);
        if (fold(hay + ' ' + (e ? L.eclipses[e.body][e.kind] : '') + ' ' + dateText(L, k)).indexOf(q) < 0) continue;
      }
      found.push(k);
    }
    var shown = found.slice(0, 80), sections = [];
    shown.forEach(function (k) {
      var c = civil(k), id = pad(c.y, 4) + '-' + pad(c.m, 2), last = sections[sections.length - 1];
      if (!last || last.id !== id) sections.push(last = { id: id, title: monthTitle(L, c.y, c.m), days: [] });
      last.days.push(row(L, k, t, true));
    });
    return bare({ from: isoOf(t), query: query, filter: typeof a.filter === 'string' ? a.filter : 'all', total: found.length,
      shown: shown.length, sections: sections, empty: shown.length ? null : q ? fmt(L.empty, { q: query.trim() }) : L.emptyFilter });
  }
  function reminders(a) {
    var L = textFor(a.locale), s = a.settings || {}, filter = ['tsog', 'festivals'].indexOf(s.filter) >= 0 ? s.filter : 'all';
    var tm = /^(\d{1,2}):(\d{2})$/.exec(String(s.time || '')), h = tm ? +tm[1] : 20, mi = tm ? +tm[2] : 0;
    if (h > 23 || mi > 59) { h = 20; mi = 0; }
    var now = typeof a.now === 'number' && isFinite(a.now) ? a.now : Date.now(), p = localParts(now), out = [];
    for (var k = p.jd + 1; k <= p.jd + 120; k++) {
      var info = dayInfo(k);
      if (!matches(info, filter)) continue;
      var eve = k - 1, c = civil(eve);
      if (eve === p.jd && h * 60 + mi <= p.h * 60 + p.mi) continue;
      var obs = observances(L, info).filter(function (o) { return filter === 'all' || (filter === 'tsog' ? o.tsog : o.festival); });
      out.push({ id: isoOf(k) + ':' + info.keys.join('+'), year: c.y, month: c.m, day: c.d, hour: h, minute: mi, date: isoOf(k),
        title: fmt(L.reminderTitle, { title: obs.map(function (o) { return o.title; }).join(' · ') }),
        body: obs.map(function (o) { return o.note; }).join(' · ') + ' — ' + weekdayInline(L, k) + ', ' + dateText(L, k, 'dateNoYear') });
    }
    return { reminders: out };
  }
  function widgetDecision(a) {
    var locale = typeof a.locale === 'string' ? a.locale : LOCALES[0], st = a.stamp, t = todayJd(), reason = null;
    if (!st) reason = 'no table yet';
    else if (st.version !== TABLE_VERSION) reason = 'table version ' + st.version;
    else if (st.locale !== locale) reason = 'locale changed';
    else if (st.zone !== state.zone) reason = 'zone changed';
    else if (!/^\d{4}-\d{2}-\d{2}$/.test(st.through) || parseIso(st.through, 'stamp.through') - t < 21) reason = 'table runs out soon';
    return bare({ write: reason !== null, reason: reason, version: TABLE_VERSION, zone: state.zone, locale: locale, clockAgrees: clockAgrees() });
  }
  function widgetDay(L, j) {
    var info = dayInfo(j), moon = moonOf(L, info), obs = observances(L, info), ecl = eclipseVM(L, j), lead = obs[0];
    var out = { date: isoOf(j), at: midnight(j), lunar: info.lunar, numeral: tibNumeral(info.lunar), illumination: moon.illumination,
      waxing: moon.waxing, weekday: L.weekdays[isoWeekday(j) - 1], western: dateText(L, j, 'dateNoYear'),
      line: fmt(L.a11yLunar, { n: info.lunar }) + ' · ' + moon.moon, name: lead ? lead.title : '', short: lead ? lead.short : '',
      note: lead ? lead.note : '', eclipse: ecl ? ecl.text : '', eclipseBody: ecl ? ecl.body : '',
      tsog: obs.some(function (o) { return o.tsog; }), festival: obs.some(function (o) { return o.festival; }) };
    for (var k = j + 1; k <= j + 60; k++) {
      var n = dayInfo(k);
      if (!n.keys.length) continue;
      var o = observances(L, n)[0];
      out.next = { date: isoOf(k), western: dateText(L, k, 'dateNoYear'), name: o.title, short: o.short, lunar: n.lunar, countdown: countdown(L, k - j) };
      break;
    }
    return out;
  }
  function widgetTable(a) {
    var L = textFor(a.locale), t = todayJd(), from = t - 1, through = t + 44, months = [], earlier = [], rows = [];
    var start = jdn(civil(from).y, civil(from).m, 1);
    for (var k = start; k < from; k++) earlier.push(widgetDay(L, k));
    for (k = from; k <= through; k++) {
      rows.push(widgetDay(L, k));
      var c = civil(k);
      if (c.d === 1 || k === from) {
        months.push({ key: pad(c.y, 4) + '-' + pad(c.m, 2), title: monthTitle(L, c.y, c.m), weekdays: L.weekdaysShort.slice(),
          leading: isoWeekday(jdn(c.y, c.m, 1)) - 1, days: monthLength(c.y, c.m) });
      }
    }
    return { version: TABLE_VERSION, locale: typeof a.locale === 'string' ? a.locale : LOCALES[0], zone: state.zone,
      generated: new Date().toISOString(), from: isoOf(from), through: isoOf(through), title: L.ui['page.title'], unit: L.unit,
      until: midnight(through + 1), stale: L.stale, months: months, earlier: earlier, days: rows };
  }

  // Each method takes one JSON string and returns JSON text; a failure is thrown as an Error
  // whose message names the method.
  function method(name, fn) {
    return function (json) {
      try {
        var args;
        try { args = json === undefined || json === '' ? {} : JSON.parse(json); } catch (e) {
          throw new Error(name + ': the argument is not JSON (' + e.message + ')');
        }
        return JSON.stringify(fn(args !== null && typeof args === 'object' ? args : {}));
      } catch (e) {
        // resolveLocale runs on every refresh and must not fail it.
        if (name === 'resolveLocale') return JSON.stringify({ locale: LOCALES[0] });
        throw new Error(e && e.message && e.message.indexOf(name + ':') === 0 ? e.message : name + ': ' + (e && e.message || e));
      }
    };
  }

  return {
    apiVersion: 3,
    init: method('init', init), messages: method('messages', messages), locales: method('locales', locales),
    resolveLocale: method('resolveLocale', resolveLocale), today: method('today', today), day: method('day', day),
    days: method('days', days), month: method('month', month), upcoming: method('upcoming', upcoming),
    reminders: method('reminders', reminders), widgetDecision: method('widgetDecision', widgetDecision),
    widgetTable: method('widgetTable', widgetTable)
  };
})();

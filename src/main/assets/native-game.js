// The game's rules. MainActivity runs this file in Rhino and calls NativeGame, MochiMobile and the
// global functions below; every answer is the state JSON that the Java side renders. Time reaches
// the script only through NativeGame.tick(now, …).

// ---- Language ----

var EN = {
    "100 Màn": "100 Levels", "Đàn & Giải Mã": "Piano & Decode", "Quán Mèo": "Cat Café", "Đua Bóng Ma": "Ghost Race",
    "Ấp Trứng": "Egg Hatch", "🗺 Chiến Dịch": "🗺 Campaign", "⌨️ Luyện Tập": "⌨️ Practice", "🧋 Quán Trà Sữa": "🧋 Tea Shop",
    "🏁 Đua Bot": "🏁 Bot Race", "🛍 Cửa Hàng": "🛍 Shop", "Thoát": "Quit", "Gợi ý": "Hint", "👁️ Gợi ý": "👁️ Hint",
    "🔊 Đọc": "🔊 Read", "🔊 Tự đọc: Bật": "🔊 Auto read: On", "▶ Tiếp tục chơi": "▶ Keep playing",
    "💰 Thu Hoạch": "💰 Collect", "Gõ từ mục tiêu + Dấu Cách (Space)...": "Type the target word + Space...",
    "Chiến Dịch": "Campaign", "Màn": "Level", "🔒 Quyền riêng tư": "🔒 Privacy",
    "🎉 Chiến thắng!": "🎉 You won!", "💥 Thua rồi!": "💥 You lost!", "🗺 Về bản đồ": "🗺 Back to map",
    "Tăng sức mạnh": "Power-up", "+10 giây": "+10 seconds",
    "Luyện Đàn": "Piano", "Giải Mã": "Decode", "Chủ đề": "Topic", "Tất cả": "All", "Số từ": "Words",
    "🎹 Luyện Đàn": "🎹 Piano", "🔐 Giải Mã": "🔐 Decode", "Tốc độ bóng ma": "Ghost speed", "Đã thắng": "Races won",
    "🏁 Đua": "🏁 Race", "Cấp quán": "Shop level", "Thu nhập": "Income", "🧋/phút": "🧋/min", "⬆️ Nâng cấp": "⬆️ Upgrade",
    "🥚 Ấp trứng": "🥚 Hatch an egg", "Chọn": "Choose", "Mèo Mochi": "Mochi Cat", "Chó Pumba": "Pumba Dog",
    "🏆 Bảng xếp hạng": "🏆 Leaderboard", "Chưa có lượt chơi": "No runs yet", "Đóng": "Close", "🏅 Danh hiệu": "🏅 Trophies",
    "Chiến thắng đầu tiên": "First win", "Thắng 10 màn": "10 levels won", "30 sao": "30 stars", "Ấp một thú cưng": "A pet hatched",
    "Thắng một cuộc đua": "A race won", "🎁 Quà hằng ngày": "🎁 Daily gift", "Chuỗi ngày": "Streak", "🎁 Nhận quà": "🎁 Claim",
    "🎡 Vòng quay": "🎡 Wheel", "🎡 Quay": "🎡 Spin", "Phần thưởng": "Prize",
    "Chim Xanh": "Blue Bird", "Cá Vàng": "Goldfish", "+1 🧋 mỗi từ": "+1 🧋 a word",
    "Động vật": "Animals", "Đồ ăn": "Food", "Màu sắc": "Colors", "Trường học": "School", "Thiên nhiên": "Nature"
};

var language = "en";

var MARKS = [["àáạảãâầấậẩẫăằắặẳẵ", "a"], ["èéẹẻẽêềếệểễ", "e"], ["ìíịỉĩ", "i"], ["òóọỏõôồốộổỗơờớợởỡ", "o"],
    ["ùúụủũưừứựửữ", "u"], ["ỳýỵỷỹ", "y"], ["đ", "d"]];

function plain(text) {
    for (var i = 0; i < MARKS.length; i++) text = text.replace(new RegExp("[" + MARKS[i][0] + "]", "g"), MARKS[i][1])
        .replace(new RegExp("[" + MARKS[i][0].toUpperCase() + "]", "g"), MARKS[i][1].toUpperCase());
    return text;
}

function localize(text) {
    text = text == null ? "" : String(text);
    if (language == "vi") return text;
    if (language == "nodiac") return plain(text);
    if (!EN.hasOwnProperty(text)) return text;
    return language == "bilingual" ? text + " / " + EN[text] : EN[text];
}

// ---- Words: [English, Vietnamese] by topic ----

var TOPICS = [
    ["animals", "Động vật", [["cat", "mèo"], ["dog", "chó"], ["bird", "chim"], ["fish", "cá"], ["duck", "vịt"], ["pig", "heo"],
        ["cow", "bò"], ["horse", "ngựa"], ["tiger", "hổ"], ["bear", "gấu"], ["rabbit", "thỏ"], ["chicken", "gà"]]],
    ["food", "Đồ ăn", [["rice", "cơm"], ["milk", "sữa"], ["egg", "trứng"], ["cake", "bánh"], ["apple", "táo"], ["banana", "chuối"],
        ["soup", "canh"], ["tea", "trà"], ["candy", "kẹo"], ["orange", "cam"], ["salt", "muối"], ["meat", "thịt"]]],
    ["colors", "Màu sắc", [["red", "đỏ"], ["yellow", "vàng"], ["white", "trắng"], ["black", "đen"], ["pink", "hồng"], ["purple", "tím"],
        ["gray", "xám"], ["brown", "nâu"], ["green", "lục"], ["blue", "lam"], ["silver", "bạc"], ["indigo", "chàm"]]],
    ["school", "Trường học", [["book", "sách"], ["pen", "bút"], ["desk", "bàn"], ["chair", "ghế"], ["class", "lớp"], ["teacher", "thầy"],
        ["ruler", "thước"], ["bag", "cặp"], ["paper", "giấy"], ["school", "trường"], ["read", "đọc"], ["write", "viết"]]],
    ["nature", "Thiên nhiên", [["tree", "cây"], ["flower", "hoa"], ["rain", "mưa"], ["wind", "gió"], ["moon", "trăng"], ["star", "sao"],
        ["sea", "biển"], ["river", "sông"], ["mountain", "núi"], ["cloud", "mây"], ["leaf", "lá"], ["stone", "đá"]]]
];

function bank(topic) {
    var words = [];
    for (var t = 0; t < TOPICS.length; t++) if (!topic || topic == "all" || topic == TOPICS[t][0])
        for (var i = 0; i < TOPICS[t][2].length; i++) words.push({en: TOPICS[t][2][i][0], vi: TOPICS[t][2][i][1], topic: TOPICS[t][1]});
    return words;
}

function shuffle(list) {
    for (var i = list.length - 1; i > 0; i--) { var j = Math.floor(Math.random() * (i + 1)), k = list[i]; list[i] = list[j]; list[j] = k; }
    return list;
}

// The word at place i is typed in English when this is true: bilingual takes turns.
function english(i) { return language == "en" || (language == "bilingual" && i % 2 == 0); }
function wordText(word, i) { return english(i) ? word.en : language == "nodiac" ? plain(word.vi) : word.vi; }

// ---- Profile ----

function newProfile() {
    return {coins: 100, language: "en", autoSpeak: true, pack: "blue_switch", levels: {}, best: 0, runs: [], races: 0,
        tycoonLevel: 1, lastClaim: 0, pets: [], pet: "", dailyDay: -1, streak: 0, spinDay: -1, prize: 0, topic: "all", count: "10"};
}

var profile = newProfile();
(function restore() {
    var saved;
    try { saved = JSON.parse(String(__mochiSavedProfile)); } catch (error) { return; }
    if (!saved || typeof saved != "object" || saved instanceof Array) return;
    for (var key in profile) if (saved.hasOwnProperty(key) && typeof saved[key] == typeof profile[key]) profile[key] = saved[key];
})();
language = profile.language;

function totalStars() { var sum = 0; for (var n in profile.levels) sum += profile.levels[n]; return sum; }
function starText(stars) { return "⭐".repeat(stars) + "☆".repeat(3 - stars); }
function levelOpen(n) { return n == 1 || profile.levels[n - 1] > 0; }

// ---- Host state ----

var now = 0, clockStarted = false, tab = "campaign", modalId = "", paused = false, privacyRequired = false,
    events = [], saveQueued = false, round = null, canvasFullView = false, nodes = {};

function emit(type, value) { var event = {type: type}; if (value !== undefined) event.value = value; events.push(event); }
function sound(kind, frequency) { emit("sound", {kind: kind, frequency: frequency || 0}); }

var MochiMobile = {
    save: function () { if (!saveQueued) { saveQueued = true; emit("save"); } },
    back: function () { if (!roundModal()) modalId = ""; },
    setPrivacyOptionsRequired: function (flag) { privacyRequired = !!flag; }
};

function drain() {
    var out = events;
    for (var i = 0; i < out.length; i++) if (out[i].type == "save") out[i].value = JSON.stringify(profile);
    events = []; saveQueued = false;
    return out;
}

function roundModal() { return modalId == "modal-results" || modalId == "modal-tower-buff"; }

function playing() { return !!round && !paused && !round.finished && !modalId; }

// ---- Rounds ----

var MODES = {campaign: "Chiến Dịch", piano: "Luyện Đàn", dictation: "Giải Mã", race: "Đua Bóng Ma"};

// Opens a round on the given words; options carry its mode, level, stage and time in ms.
function openRound(words, options) {
    var kinds = options.mode == "campaign";
    for (var i = 0; i < words.length; i++)
        words[i].kind = kinds && (i + 1) % 4 == 0 ? "ice" : kinds && (i + 1) % 5 == 0 ? "bomb" : "normal";
    round = {mode: options.mode, level: options.level || 0, stage: options.stage, words: words, index: 0, hearts: 3, lost: 0,
        shield: 0, combo: 0, coins: 0, chars: 0, played: 0, freeze: 0, input: "", revealed: 0, finished: false, towerDone: false,
        time: options.time, fullTime: options.time, petCoin: 0};
    applyPet();
    modalId = ""; paused = false;
    speakCurrentTargetWord(true);
}

function currentWord() { return round && round.words[round.index]; }
function targetText() { return wordText(currentWord(), round.index); }

function startCampaignLevel(n) {
    if (!levelOpen(n) || round) return;
    var count = 5 + Math.ceil(n / 10), longest = 3 + Math.ceil(n / 10), pool = [], all = shuffle(bank("all"));
    for (var i = 0; i < all.length; i++) if (all[i].en.length <= longest) pool.push(all[i]);
    if (pool.length < count) pool = all;
    openRound(pool.slice(0, count), {mode: "campaign", level: n, stage: "Màn", time: count * 8000});
}

// Practice: the chosen topic and count (5 to 30, else 10), ten seconds a word.
function practiceCount() { var count = parseInt(profile.count, 10); return count >= 5 && count <= 30 ? count : 10; }

function startPractice(kind) {
    if (round) return;
    var words = shuffle(bank(profile.topic)).slice(0, practiceCount());
    openRound(words, {mode: kind, stage: topicName(profile.topic), time: words.length * 10000});
}

function topicName(id) { for (var t = 0; t < TOPICS.length; t++) if (TOPICS[t][0] == id) return TOPICS[t][1]; return "Tất cả"; }

// The race's timer is the ghost: it types max(20, best) WPM, five letters a word, and wins on
// reaching the round's letters first.
function ghostWpm() { return Math.max(20, profile.best); }

function startRace() {
    if (round) return;
    var words = shuffle(bank("all")).slice(0, 10), letters = 0;
    for (var i = 0; i < words.length; i++) letters += wordText(words[i], i).length;
    openRound(words, {mode: "race", stage: "👻 " + ghostWpm() + " WPM", time: letters / (ghostWpm() * 5) * 60000});
}

// ---- Tycoon: 2·L 🧋 a minute since the last claim, at most 120 minutes of it ----

function pending() { return Math.floor(Math.min(Math.max(0, now - profile.lastClaim), 7200000) * 2 * profile.tycoonLevel / 60000); }

function claimTycoonIdleCoins() { if (clockStarted) { profile.coins += pending(); profile.lastClaim = now; } }

function upgradeTycoon() {
    var cost = 100 * profile.tycoonLevel;
    if (profile.coins >= cost) { profile.coins -= cost; profile.tycoonLevel++; }
}

// ---- Pets: [id, name, passive, icon] ----

var PETS = [["cat", "Mèo Mochi", "+1 ❤️", "🐱"], ["dog", "Chó Pumba", "+10 giây", "🐶"], ["bird", "Chim Xanh", "+1 🛡", "🐦"], ["fish", "Cá Vàng", "+1 🧋 mỗi từ", "🐟"]];

function petOf(id) { for (var i = 0; i < PETS.length; i++) if (PETS[i][0] == id) return PETS[i]; return null; }

function hatchEgg() {
    var unowned = [];
    for (var i = 0; i < PETS.length; i++) if (profile.pets.indexOf(PETS[i][0]) < 0) unowned.push(PETS[i][0]);
    if (!unowned.length || profile.coins < 100) return;
    profile.coins -= 100;
    profile.pets.push(unowned[Math.floor(Math.random() * unowned.length)]);
}

function choosePet(id) { if (profile.pets.indexOf(id) >= 0) profile.pet = id; }

function applyPet() {
    if (profile.pet == "cat") round.hearts++;
    else if (profile.pet == "dog") { round.time += 10000; round.fullTime += 10000; }
    else if (profile.pet == "bird") round.shield++;
    else if (profile.pet == "fish") round.petCoin = 1;
}

// ---- Header modals ----

function openModal(id) { if (!roundModal()) modalId = id; }
function openLeaderboardModal() { openModal("modal-leaderboard"); }
function openTrophyModal() { openModal("modal-trophy"); }
function openDailyAndWheelModal() { openModal("modal-daily"); }

function levelsWon() { var won = 0; for (var n in profile.levels) if (profile.levels[n] > 0) won++; return won; }

function trophies() {
    return [["Chiến thắng đầu tiên", levelsWon() >= 1], ["Thắng 10 màn", levelsWon() >= 10], ["30 sao", totalStars() >= 30],
        ["40 WPM", profile.best >= 40], ["Ấp một thú cưng", profile.pets.length >= 1], ["Thắng một cuộc đua", profile.races >= 1]];
}

// The calendar day of the script clock, counted in days so that consecutive days differ by one.
function today() { var date = new Date(now); return Math.floor(Date.UTC(date.getFullYear(), date.getMonth(), date.getDate()) / 86400000); }

// The streak that today's gift gives: one more after yesterday's (seven at most), else one.
function giftStreak() { return profile.dailyDay == today() - 1 ? Math.min(7, profile.streak + 1) : 1; }

function claimDailyGift() {
    if (!clockStarted || profile.dailyDay == today()) return;
    profile.streak = giftStreak(); profile.dailyDay = today(); profile.coins += 20 * profile.streak;
}

var WHEEL = [10, 20, 30, 50, 80, 100];

function spinWheel() {
    if (!clockStarted || profile.spinDay == today()) return;
    profile.prize = WHEEL[Math.floor(Math.random() * WHEEL.length)]; profile.spinDay = today(); profile.coins += profile.prize;
}

function nextWord() {
    while (round.index < round.words.length && round.words[round.index].done) round.index++;
    round.revealed = 0;
    if (round.index >= round.words.length) { finish(true); return; }
    var done = round.words.length - remaining();
    if (round.mode == "campaign" && round.level % 10 == 0 && !round.towerDone && done >= Math.floor(round.words.length / 2)) {
        round.towerDone = true; modalId = "modal-tower-buff";
    }
    speakCurrentTargetWord(true);
}

function remaining() { var left = 0; for (var i = 0; i < round.words.length; i++) if (!round.words[i].done) left++; return left; }

function right() {
    var word = currentWord();
    word.done = true; round.combo++; round.chars += targetText().length;
    var coins = (round.combo >= 12 ? 2 : 1) + round.petCoin;
    round.coins += coins; profile.coins += coins;
    if (word.kind == "ice") round.freeze += 3000;
    nextWord();
}

function loseHearts(count) {
    round.hearts = Math.max(0, round.hearts - count); round.lost += count;
    if (round.hearts == 0) finish(false);
}

function wrong() {
    round.combo = 0; sound("error");
    if (round.shield > 0) round.shield--;
    else loseHearts(currentWord().kind == "bomb" ? 2 : 1);
}

function submit(text) {
    var typed = text.replace(/^\s+|\s+$/g, "").toLowerCase(), target = targetText().toLowerCase();
    if (language == "nodiac") { typed = plain(typed); target = plain(target); }
    if (typed == target) right(); else wrong();
}

function typeInput(text) {
    if (!playing()) return;
    text = String(text);
    if (text.length > round.input.length) {
        var letter = plain(text.charAt(text.length - 1).toLowerCase()).charCodeAt(0) - 97, piano = round.mode == "piano" || profile.pack == "piano";
        if (piano) sound("piano", 261.63 * Math.pow(2, (letter >= 0 && letter < 26 ? letter : 0) / 12));
        else sound(profile.pack);
    }
    var space = text.indexOf(" ");
    if (space < 0) { round.input = text; return; }
    round.input = "";
    if (text.substring(0, space).replace(/\s+/g, "")) submit(text.substring(0, space));
}

// Letters of right words / 5 / minutes played.
function wpm() { var minutes = round.played / 60000; return minutes > 0 ? Math.round(round.chars / 5 / minutes) : 0; }

function finish(won) {
    if (round.finished) return;
    round.finished = true; round.won = won;
    sound(won ? "win" : "error");
    round.wpm = wpm();
    round.stars = 0;
    if (won && round.mode == "campaign") {
        round.stars = round.lost == 0 ? 3 : round.lost == 1 ? 2 : 1;
        profile.levels[round.level] = Math.max(profile.levels[round.level] || 0, round.stars);
        round.coins += 5 * round.stars; profile.coins += 5 * round.stars;
    }
    if (won && round.mode == "race") { round.coins += 20; profile.coins += 20; profile.races++; }
    profile.best = Math.max(profile.best, round.wpm);
    profile.runs.push({mode: MODES[round.mode], wpm: round.wpm, stars: round.stars});
    profile.runs.sort(function (a, b) { return b.wpm - a.wpm; });
    profile.runs = profile.runs.slice(0, 10);
    modalId = "modal-results";
}

function quitActiveGame() { if (round && roundModal()) modalId = ""; round = null; paused = false; emit("stopSpeech"); }
function closeResultsToMap() { quitActiveGame(); modalId = ""; tab = "campaign"; }

function pickTowerBuff(kind) {
    if (modalId != "modal-tower-buff") return;
    if (kind == "heart") round.hearts++; else if (kind == "time") round.time += 10000; else round.shield++;
    modalId = "";
}

var POWERS = {freeze: 30, zap: 40, shield: 50};

function usePowerUp(kind) {
    if (!playing() || !POWERS[kind]) return;
    if (profile.coins < POWERS[kind]) { sound("error"); return; }
    profile.coins -= POWERS[kind];
    if (kind == "freeze") round.freeze += 5000; else if (kind == "zap") right(); else round.shield++;
}

function skipCurrentWord() {
    if (!playing()) return;
    currentWord().done = true; round.combo = 0;
    loseHearts(1);
    if (!round.finished) nextWord();
}

function revealDictationHint() { if (playing() && round.mode == "dictation") round.revealed = Math.min(targetText().length, round.revealed + 1); }

function speakCurrentTargetWord(auto) {
    if (!round || round.finished || (auto && !profile.autoSpeak && round.mode != "dictation")) return;
    var word = currentWord(), en = english(round.index);
    emit("speak", JSON.stringify({text: en ? word.en : word.vi, language: en ? "en-US" : "vi-VN"}));
}

function toggleAutoSpeak() { profile.autoSpeak = !profile.autoSpeak; }
function toggleCanvasFullView() { canvasFullView = !canvasFullView; }

var PACKS = ["blue_switch", "cat_meow", "piano"];
function cycleSwitchSoundPack() {
    profile.pack = PACKS[(PACKS.indexOf(profile.pack) + 1) % PACKS.length];
    sound(profile.pack, 261.63);
}

function switchAppTab(name) { if (name == "campaign" || name == "practice" || name == "tycoon" || name == "multiplayer" || name == "shop") tab = name; }
function openPrivacyOptions() { emit("privacy"); }

// Moves the clock; a playing round's timer loses at most one second a tick and none while frozen.
function advance(time) {
    var step = clockStarted ? Math.max(0, Math.min(1000, time - now)) : 0;
    if (!profile.lastClaim) profile.lastClaim = time;
    now = time; clockStarted = true;
    if (!playing()) return;
    round.played += step;
    var frozen = Math.min(step, round.freeze);
    round.freeze -= frozen; step -= frozen;
    round.time = Math.max(0, round.time - step);
    if (round.time == 0) finish(false);
}

// ---- State ----

function target() {
    var text = targetText();
    if (round.mode != "dictation") return text;
    return text.substring(0, round.revealed) + "_".repeat(text.length - round.revealed);
}

function stats() {
    var items = [], preview = [], word = currentWord() || round.words[round.words.length - 1], pet = petOf(profile.pet);
    for (var i = 0; i < round.words.length; i++) {
        var text = round.mode != "dictation" || round.words[i].done ? wordText(round.words[i], i) : i == round.index ? target() : "_".repeat(wordText(round.words[i], i).length);
        items.push({text: text, kind: round.words[i].kind, done: !!round.words[i].done, current: i == round.index});
        if (!round.words[i].done) preview.push(text);
    }
    var en = english(Math.min(round.index, round.words.length - 1));
    return {hearts: "❤️".repeat(round.hearts), time: Math.ceil(round.time / 1000),
        target: currentWord() ? target() : "", progress: (round.words.length - remaining()) + "/" + round.words.length,
        hint: localize(word.topic), translation: en ? (language == "nodiac" ? plain(word.vi) : word.vi) : word.en, input: round.input,
        wpm: wpm(), mode: localize(MODES[round.mode]),
        stage: round.mode == "campaign" ? localize(round.stage) + " " + round.level : localize(round.stage),
        fever: round.combo >= 12 ? "🔥 FEVER x2" : "🔥 " + (round.combo % 12) + "/12", passive: pet ? pet[3] + " " + localize(pet[1]) + ": " + localize(pet[2]) : "",
        combo: round.combo, wordItems: items, dictation: round.mode == "dictation", canvasFullView: canvasFullView,
        preview: preview.join(" "), shield: round.shield};
}

function state(full) {
    var game = !!round, result = {coins: profile.coins, stars: totalStars(), best: profile.best, language: language,
        autoSpeak: profile.autoSpeak, tab: tab, game: game, playing: playing(), paused: paused, finished: game && round.finished,
        focus: playing(), modalId: modalId, pending: pending()};
    if (game) result.stats = stats();
    if (full) { nodes = {}; result.content = screen(); result.modal = modalId ? modal() : null; }
    result.events = drain();
    return result;
}

// ---- Nodes ----

function node(tag, classes, text, children) {
    var result = {tag: tag, "class": classes || ""};
    if (text != null) result.text = String(text);
    if (children) result.children = children;
    return result;
}

function button(id, text, code, classes, disabled) {
    nodes[id] = {code: code};
    var result = node("button", classes || "btn-disney-gold px-3 py-2 rounded-xl font-cartoon text-center", text);
    result.id = id; result.attrs = {onclick: code}; result.disabled = !!disabled;
    return result;
}

function card(id, children) {
    return {tag: "div", id: id, "class": "", children: [node("div", "p-4 bg-[#FFFDF7] rounded-2xl border-3 border-[#5C2C16] space-y-2 text-center", null, children)]};
}

function page(title, children) {
    return node("div", "p-3 space-y-3", null, [node("h2", "text-2xl text-[#1B4332] text-center", title)].concat(children));
}

function field(tag, id, value, children, change) {
    nodes[id] = {change: change};
    var result = node(tag, "px-3 py-2 rounded-xl border-2 border-[#5C2C16] bg-white text-base", null, children);
    result.id = id; result.value = value; result.attrs = {};
    return result;
}

function screen() {
    if (tab == "campaign") return campaignScreen();
    if (tab == "practice") return practiceScreen();
    if (tab == "multiplayer") return raceScreen();
    return tab == "tycoon" ? tycoonScreen() : shopScreen();
}

function tycoonScreen() {
    var level = profile.tycoonLevel;
    return page(localize("Quán Mèo"), [node("p", "text-lg text-center", "🐱 " + localize("Cấp quán") + " " + level),
        node("p", "text-lg text-center", localize("Thu nhập") + ": " + 2 * level + " " + localize("🧋/phút")),
        button("tycoon-claim", localize("💰 Thu Hoạch") + " (" + pending() + " 🧋)", "claimTycoonIdleCoins()"),
        button("tycoon-upgrade", localize("⬆️ Nâng cấp") + " (" + 100 * level + " 🧋)", "upgradeTycoon()", "btn-disney-green px-3 py-2 rounded-xl", profile.coins < 100 * level)]);
}

function shopScreen() {
    var children = [button("shop-egg", localize("🥚 Ấp trứng") + " (100 🧋)", "hatchEgg()", null, profile.coins < 100 || profile.pets.length == PETS.length)];
    for (var i = 0; i < profile.pets.length; i++) {
        var pet = petOf(profile.pets[i]), chosen = profile.pet == pet[0];
        children.push(node("div", "flex items-center justify-between gap-2 p-2 rounded-xl bg-[#FFFDF7]", null, [
            node("span", "text-base", (chosen ? "✅ " : "") + pet[3] + " " + localize(pet[1]) + ": " + localize(pet[2])),
            button("pet-" + pet[0], localize("Chọn"), "choosePet('" + pet[0] + "')", "btn-disney-green px-2 py-1 rounded-lg text-xs", chosen)]));
    }
    return page(localize("Ấp Trứng"), children);
}

function practiceScreen() {
    var options = [{tag: "option", text: localize("Tất cả"), attrs: {value: "all"}}];
    for (var t = 0; t < TOPICS.length; t++) options.push({tag: "option", text: localize(TOPICS[t][1]), attrs: {value: TOPICS[t][0]}});
    var count = field("input", "practice-count", profile.count, null, function (value) { profile.count = value; });
    count.attrs = {type: "number", placeholder: "Số từ"};
    return page(localize("Đàn & Giải Mã"), [node("p", "text-sm", localize("Chủ đề")),
        field("select", "practice-topic", profile.topic, options, function (value) { if (topicName(value) != "Tất cả" || value == "all") profile.topic = value; }),
        node("p", "text-sm", localize("Số từ")), count,
        button("practice-piano", localize("🎹 Luyện Đàn"), "startPractice('piano')", "btn-disney-green px-3 py-2 rounded-xl"),
        button("practice-dictation", localize("🔐 Giải Mã"), "startPractice('dictation')", "btn-disney-purple px-3 py-2 rounded-xl")]);
}

function raceScreen() {
    return page(localize("Đua Bóng Ma"), [node("p", "text-lg text-center", localize("Tốc độ bóng ma") + ": 👻 " + ghostWpm() + " WPM"),
        node("p", "text-lg text-center", localize("Đã thắng") + ": 🏆 " + profile.races),
        button("race-start", localize("🏁 Đua"), "startRace()", "btn-disney-red px-3 py-2 rounded-xl")]);
}

function campaignScreen() {
    var levels = [];
    for (var n = 1; n <= 100; n++) {
        var stars = profile.levels[n] || 0, open = levelOpen(n);
        var classes = (open ? "" : "map-node-locked ") + (n % 10 == 0 ? "map-node-boss" : open ? "map-node-card" : "") + " p-1 rounded-xl text-center text-sm";
        levels.push(button("level-" + n, n + (open ? "" : " 🔒") + "\n" + starText(stars),
            "startCampaignLevel(" + n + ")", classes, !open));
    }
    var children = [];
    if (privacyRequired) children.push(button("privacy", localize("🔒 Quyền riêng tư"), "openPrivacyOptions()", "btn-disney-purple px-3 py-1 rounded-xl text-xs"));
    children.push(node("div", "grid grid-cols-5 gap-2", null, levels));
    return page(localize("🗺 Chiến Dịch") + " ⭐ " + totalStars() + "/300", children);
}

function modal() {
    if (modalId == "modal-results") {
        var lines = [node("h2", "text-2xl text-[#1B4332]", localize(round.won ? "🎉 Chiến thắng!" : "💥 Thua rồi!"))];
        if (round.mode == "campaign") lines.push(node("p", "text-xl", starText(round.stars)));
        lines.push(node("p", "text-lg", "🧋 +" + round.coins), node("p", "text-lg", "⚡ " + round.wpm + " WPM"),
            button("results-map", localize("🗺 Về bản đồ"), "closeResultsToMap()", "btn-disney-green px-3 py-2 rounded-xl"));
        return card(modalId, lines);
    }
    if (modalId == "modal-tower-buff") return card(modalId, [node("h3", "text-xl text-[#9B2226]", localize("Tăng sức mạnh")),
        button("buff-heart", "+1 ❤️", "pickTowerBuff('heart')"), button("buff-time", localize("+10 giây"), "pickTowerBuff('time')"),
        button("buff-shield", "+1 🛡", "pickTowerBuff('shield')")]);
    var lines = [];
    if (modalId == "modal-leaderboard") {
        lines.push(node("h3", "text-xl", localize("🏆 Bảng xếp hạng")));
        for (var i = 0; i < profile.runs.length; i++) lines.push(node("p", "text-sm", (i + 1) + ". " + localize(profile.runs[i].mode) + " · " +
            profile.runs[i].wpm + " WPM · " + "⭐".repeat(profile.runs[i].stars)));
        if (!profile.runs.length) lines.push(node("p", "text-sm", localize("Chưa có lượt chơi")));
    } else if (modalId == "modal-trophy") {
        lines.push(node("h3", "text-xl", localize("🏅 Danh hiệu")));
        var list = trophies();
        for (var t = 0; t < list.length; t++) lines.push(node("p", "text-sm", (list[t][1] ? "🏅 " : "🔒 ") + localize(list[t][0])));
    } else {
        var gift = profile.dailyDay == today(), spun = profile.spinDay == today(), alive = gift || profile.dailyDay == today() - 1;
        lines.push(node("h3", "text-xl", localize("🎁 Quà hằng ngày")), node("p", "text-sm", localize("Chuỗi ngày") + ": 🔥 " + (alive ? profile.streak : 0) + "/7"),
            button("daily-gift", localize("🎁 Nhận quà") + " (" + 20 * (gift ? profile.streak : giftStreak()) + " 🧋)", "claimDailyGift()", null, gift),
            node("h3", "text-xl", localize("🎡 Vòng quay")));
        if (spun) lines.push(node("p", "text-sm", localize("Phần thưởng") + ": " + profile.prize + " 🧋"));
        lines.push(button("daily-spin", localize("🎡 Quay"), "spinWheel()", "btn-disney-purple px-3 py-2 rounded-xl", spun));
    }
    lines.push(button("modal-close", localize("Đóng"), "MochiMobile.back()", "btn-disney-red px-3 py-2 rounded-xl"));
    return card(modalId, lines);
}

// ---- Entry points ----

var NativeGame = {
    snapshot: function (page) { return JSON.stringify(state(!!page)); },
    tick: function (time, width, height) {
        advance(Number(time));
        var result = state(false);
        result.canvas = draw(Number(width) || 360, Number(height) || 168);
        return JSON.stringify(result);
    },
    action: function (type, value) {
        type = String(type);
        if (type == "call") { new Function(String(value))(); return; }
        if (type == "language") { if (EN_CODES.indexOf(String(value)) >= 0) language = profile.language = String(value); return; }
        if (type == "resume") { paused = false; return; }
        if (type == "input") { typeInput(value == null ? "" : value); return; }
        var clicked = nodes[type];
        if (!clicked) return;
        if (value == null && clicked.code) new Function(clicked.code)();
        else if (value != null && clicked.change) clicked.change(String(value));
    },
    pause: function () { if (round && !round.finished) paused = true; MochiMobile.save(); },
    localize: function (text) { return localize(text); }
};

var EN_CODES = ["en", "vi", "bilingual", "nodiac"];

// ---- Canvas (360 × 168) ----

function draw(width, height) {
    if (!round) return [];
    var share = (round.words.length - remaining()) / round.words.length, frozen = round.freeze > 0,
        out = [{op: "rect", x: 0, y: 0, w: width, h: height, color: {stops: [[0, "#8ECAE6"], [1, "#E0FBFC"]]}},
            {op: "rect", x: 0, y: height - 36, w: width, h: 36, color: "#52B788"},
            {op: "rect", x: 16 + share * (width - 52), y: height - 56, w: 20, h: 20, color: "#FF9F1C"},
            {op: "text", x: 26 + share * (width - 52), y: height - 46, text: "🐱", font: "14px", align: "center", baseline: "middle"},
            {op: "rect", x: 10, y: 8, w: (width - 20) * Math.max(0, Math.min(1, round.time / round.fullTime)), h: 8, color: frozen ? "#0077B6" : "#FFD166"},
            {op: "stroke", x: 10, y: 8, w: width - 20, h: 8, color: "#5C2C16", line: 1}];
    if (round.mode == "race") {
        var ghost = 1 - round.time / round.fullTime;
        out.push({op: "rect", x: 0, y: height - 90, w: width, h: 4, color: "#2D6A4F"},
            {op: "rect", x: 16 + ghost * (width - 52), y: height - 110, w: 20, h: 20, color: "rgba(255,255,255,0.7)"},
            {op: "text", x: 26 + ghost * (width - 52), y: height - 100, text: "👻", font: "14px", align: "center", baseline: "middle"});
    }
    return out;
}
